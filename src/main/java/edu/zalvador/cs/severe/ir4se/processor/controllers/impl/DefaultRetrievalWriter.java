/*
 * Turns evaluation results into semicolon-separated text files. writeStats writes the mean values
 * in one line, then the column header, then one line per query, which writeQueryStats builds from
 * the query id and its values. writeQueryResults writes one line per retrieved doc. Each method
 * opens its own FileWriter on the given path, which replaces any earlier content of that file, and
 * try-with-resources closes it. An IOException from opening or writing is rethrown as a
 * WritingException that carries its message and gets the original stack trace through
 * ExceptionUtils.addStackTrace.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.WritingException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Writes the stats file (a summary line, a header, and one line per query with its eight values)
 * and the results file (one line per retrieved doc: query;rank;docId;docName;score).
 */
public class DefaultRetrievalWriter implements RetrievalWriter {

    @Override
    public void writeStats(RetrievalStats stats, String statsFilePath) throws WritingException {
        try (FileWriter writer = new FileWriter(statsFilePath)) {
            // All eight means sit as label;value pairs on the first line. A null mean is written
            // as the text null, because string concatenation prints it that way.
            writer.write("mean rec. rank;" + stats.getMeanRecipRank() + ";mean precision;" + stats.getMeanPrecision()
                    + ";mean recall;" + stats.getMeanRecall() + ";mean f1-score;" + stats.getMeanF1score()
                    + ";mean average precision;" + stats.getMeanAvgPrecision() + ";% top 1;"
                    + stats.getPercentageTop1s() + ";% top 5;" + stats.getPercentageTop5s() + ";% top 10;"
                    + stats.getPercentageTop10s() + "\n");
            // The header names the query id and eight value columns. The query lines only line up
            // with it when each query's list holds its values in that column order.
            writeHeader(writer, stats);
            // Queries come out in the iteration order of the map that the stats object holds.
            for (Map.Entry<Query, List<Double>> entry : stats.getQueryStats().entrySet()) {
                writeQueryStats(writer, entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            // Only the message goes to the constructor. The IOException's stack trace is copied
            // over separately, so the exception still shows where it began.
            WritingException exception = new WritingException(e.getMessage());
            ExceptionUtils.addStackTrace(e, exception);
            throw exception;
        }
    }

    public void writeHeader(FileWriter writer, RetrievalStats stats) throws IOException {
        writer.write("query;rank;rec. rank;true positives;precision;false negatives;recall;f1 score;avg precision\n");
    }

    /**
     * Starts the line with the query id and puts a semicolon before each value. For example, id 3
     * with values [1.0, 0.5] gives "3;1.0;0.5". An empty list gives just the id, and a null value
     * prints as null.
     */
    public void writeQueryStats(FileWriter writer, Query query, List<Double> stats) throws IOException {
        StringBuilder line = new StringBuilder(query.getQueryId().toString());
        for (Double value : stats) {
            line.append(";").append(value);
        }
        writer.write(line.append("\n").toString());
    }

    /**
     * Queries are written in the map's order; a query whose search failed (null results) is left out.
     */
    @Override
    public void writeQueryResults(Map<Query, List<RetrievalDoc>> queryRes, String outFilePath)
            throws WritingException {
        try (FileWriter writer = new FileWriter(outFilePath)) {
            for (Map.Entry<Query, List<RetrievalDoc>> entry : queryRes.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                for (RetrievalDoc doc : entry.getValue()) {
                    // Rank, id and score are written as the searcher set them on the doc. A null
                    // doc name is written as null.
                    writer.write(entry.getKey().getQueryId() + ";" + doc.getDocRank() + ";" + doc.getDocId() + ";"
                            + doc.getDocName() + ";" + doc.getDocScore() + "\n");
                }
            }
        } catch (IOException e) {
            WritingException exception = new WritingException(e.getMessage());
            ExceptionUtils.addStackTrace(e, exception);
            throw exception;
        }
    }
}
