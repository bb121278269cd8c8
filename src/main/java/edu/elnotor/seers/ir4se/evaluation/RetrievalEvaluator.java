/*
 * Runs every bug report of one system through a Retriever and scores the ranked files against the
 * files each report fixed. evaluate reads one JSON report per line and maps the fixed files to
 * index document ids. It then uses getTopRank, calculateAveragePrecision and getRelevantRetrieved
 * to derive rank, reciprocal rank, average precision, precision, recall and F1 for each query.
 * Per-query rows are kept as QueryResults, and means over the answered queries go into the
 * returned EvaluationResult. Both are written to one semicolon-separated file.
 */
package edu.elnotor.seers.ir4se.evaluation;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.elnotor.seers.entity.BugReport;
import edu.elnotor.seers.ir4se.index.utils.DateTimeJsonAdapter;
import edu.elnotor.seers.ir4se.retrieval.Retriever;
import edu.elnotor.seers.ir4se.retrieval.similarity.Scores;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.search.ScoreDoc;
import org.joda.time.DateTime;

import utils.SourceFileIDFinder;

public class RetrievalEvaluator {
    private Retriever retriever;
    private final Gson gson;
    private Path dataPath;
    private Path outPath;
    private String logTag;
    private final String systemName;
    private SourceFileIDFinder sourceFileIDFinder;

    /**
     * Gson matches snake_case JSON keys to camelCase fields and parses DateTime values with the
     * given adapter; the id finder opened here turns fixed-file names into the doc numbers that
     * ScoreDoc results carry.
     */
    public RetrievalEvaluator(Retriever retriever, String systemName, Path dataPath, String logTag, Path sourceCodeIndexPath, Path outPath) throws IOException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.registerTypeAdapter(DateTime.class,new DateTimeJsonAdapter());

        this.gson = gsonBuilder.create();
        this.retriever = retriever;
        this.systemName = systemName;
        this.dataPath = dataPath;
        this.logTag = logTag;
        this.outPath = outPath;


        sourceFileIDFinder = new SourceFileIDFinder(sourceCodeIndexPath);

    }

    /**
     * Returns null, and writes no file, when no report produced results.
     */
    public EvaluationResult evaluate() throws IOException, SearchException {
        //this accumulates the number of correctly localized bugs at top1/5/10
        int top1s = 0, top5s = 0, top10s = 0, actualQueries = 0;
        float reciprocalRankAccum = 0.0F,
                averagePrecisionAccum = 0.0F,
                precisionAccum = 0f,
                recallAccum = 0.0f,
                f1Accum = 0.0f;

        System.out.println(String.format("Beginning %s evaluation of system %s\n", logTag, systemName));


        // Each line of the file must hold one complete bug report as JSON.
        List<String> lines = FileUtils.readLines(dataPath.resolve(Paths.get(systemName, "bug-reports.json")).toFile());

        int lineCount = lines.size();
        // Progress is printed about every tenth of the reports; with fewer than ten lines the
        // interval is 0, and the guard below then skips printing instead of taking a remainder by
        // zero.
        int notificationInterval = lineCount / 10;
        List<QueryResults> individualResults = new ArrayList<>();

        for(int i = 0; i < lines.size(); i++) {
            String jsonLine = lines.get(i);
            BugReport bugReport = gson.fromJson(jsonLine, BugReport.class);


            if(notificationInterval != 0 && i % notificationInterval == 0) {
                System.out.println(String.format("[%s - %s] Processing bug report %d of %d", this.systemName, this.logTag,i + 1, lineCount));
            }

            Scores<ScoreDoc[]> results = retriever.locate(bugReport, true);
            // A null result skips the report entirely: it is not counted in actualQueries and adds
            // nothing to any average.
            if(results != null) {

                ScoreDoc[] scoredFiles = results.getScores();

                // Incremented before the row is logged, so it doubles as the 1-based id of each
                // answered report rather than its line index.
                actualQueries++;

                // Gold file names become index doc ids so they can be compared with ScoreDoc.doc;
                // because the result is a set, several failed lookups collapse into one -1 entry.
                Set<Integer> goldSet = bugReport.getFixedFiles()
                        .stream()
                        .map((s) -> {
                            try {
                                return sourceFileIDFinder.get(s);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // No document has this id, so the file counts as not retrieved.
                            return -1;
                        })
                        .collect(Collectors.toSet());
                int topRank = this.getTopRank(goldSet, scoredFiles);

                //update top 1/5/10
                if(topRank > 0 && topRank <= 10) {
                    // The nesting lets one query count toward every cutoff it meets: rank 3 adds
                    // to top10s and top5s but not to top1s, and rank 0 (no gold file retrieved)
                    // adds to none.
                    top10s++;
                    if(topRank <= 5) {
                        top5s++;
                        if(topRank == 1) {
                            top1s++;
                        }
                    }
                }

                //update reciprocal rank
                float recRank = topRank > 0 ? 1.0f/(float)topRank : 0.0f;
                reciprocalRankAccum += recRank;

                float avgPrecision = this.calculateAveragePrecision(goldSet, scoredFiles);
                averagePrecisionAccum += avgPrecision;


                int relevantRetrieved = this.getRelevantRetrieved(goldSet, scoredFiles);
                // Precision is taken over the whole returned list: 2 gold files among 10 results
                // give 0.2, and an empty list gives 0.
                float precision = scoredFiles.length != 0 ? ((float) relevantRetrieved / (float) scoredFiles.length) : 0f;

                precisionAccum += precision;

                // The gold files not retrieved, goldSet.size() minus relevantRetrieved, are logged
                // as false negatives.
                float recall = goldSet.size() != 0 ? ((float) relevantRetrieved / (float) goldSet.size()) : 0f;
                recallAccum += recall;

                float fDenominator = precision + recall;
                // Harmonic mean guarded against 0/0: precision 0.5 and recall 1.0 give 2*0.5/1.5 ≈
                // 0.667.
                float f1 = (fDenominator != 0.0f) ? 2 * ((precision * recall) / fDenominator) : 0.0f;

                f1Accum += f1;


                //log individual query results
                individualResults.add(new QueryResults(systemName, actualQueries, bugReport.getKey(), topRank, recRank, relevantRetrieved, precision, goldSet.size() - relevantRetrieved, recall, f1, avgPrecision));
            }

        }

        EvaluationResult result = null;

        // Each mean divides by answered queries only; for example, 8 top-1 hits in 40 answered
        // queries give a top1Precision of 0.2.
        if(actualQueries > 0) {
            float top1Precision =  ((float)top1s / (float)actualQueries) ;
            float top5Precision =  ((float)top5s / (float)actualQueries) ;
            float top10Precision =  ((float)top10s / (float)actualQueries) ;

            float meanReciprocalRank = reciprocalRankAccum / (float)actualQueries;
            float meanAveragePrecision = averagePrecisionAccum / (float)actualQueries;
            float averagePrecision = precisionAccum / (float)actualQueries;
            float averageRecall = recallAccum / (float)actualQueries;
            float averageF1 = f1Accum / (float)actualQueries;

            result = new EvaluationResult(systemName, actualQueries, top1Precision, top5Precision, top10Precision, meanReciprocalRank, meanAveragePrecision, averagePrecision, averageRecall, averageF1);

            // The first output line holds label;value pairs, followed by the column header and
            // then one row per query in the header's column order.
            String statsLine = String.join(";",
                    Stream.<Serializable>of(
                            "mean rec. rank", meanReciprocalRank,
                            "mean precision", averagePrecision,
                            "mean recall", averageRecall,
                            "mean f1-score", averageF1,
                            "mean average precision", meanAveragePrecision,
                            "% top 1", top1Precision,
                            "% top 5", top5Precision,
                            "% top 10", top10Precision).map(String::valueOf).collect(Collectors.toList()));
            String headerLine = "system;query ID;query key;rank;rec. rank;true positives;precision;false negatives;recall;f1 score;avg precision";
            List<String> outputLines = new ArrayList<>(Arrays.asList(statsLine, headerLine));

            outputLines.addAll(individualResults.stream().map(QueryResults::toString).collect(Collectors.toList()));

            // The file name combines the log tag and the system, so runs with different tags for
            // the same system go to separate files; FileUtils.writeLines replaces an existing file
            // of that name.
            Path individualResultOutPath = outPath.resolve(logTag+"-" + systemName + "-stats.csv");
            System.out.println("Writing results to file: " + individualResultOutPath.toString());

            FileUtils.writeLines(individualResultOutPath.toFile(), outputLines);
        } else {
            System.err.println("No valid queries for system " + systemName);
        }
        System.out.println(String.format("\nFinished %s evaluation for system %s\n", logTag, systemName));
        System.out.println("--------\n");
        return result;
    }

    /**
     * Counts the returned docs that are in the gold set; the -1 placeholder never matches, since
     * Lucene doc ids are non-negative.
     */
    private int getRelevantRetrieved(Set<Integer> goldSet, ScoreDoc[] scoredFiles) {
        return (int) Arrays.stream(scoredFiles)
                .filter((sd) -> goldSet.contains(sd.doc))
                .count();
    }

    /**
     * Adds up the precision at each rank where a gold doc appears and divides by the full gold-set
     * size, so gold files that are never retrieved count as zero: gold size 2 with hits at ranks 1
     * and 3 gives (1/1 + 2/3) / 2 ≈ 0.833.
     */
    private float calculateAveragePrecision(Set<Integer> goldSet, ScoreDoc[] scoredFiles) {
        float totalRelevant = goldSet.size();

        if(totalRelevant == 0.0f)
            return 0.0f;

        float currentRelevant = 0;
        float avgPrecisionAccumulator = 0;
        for(int i = 0;i < scoredFiles.length; i++) {
            if(goldSet.contains(scoredFiles[i].doc)) {
                currentRelevant++;
                avgPrecisionAccumulator += currentRelevant / (i + 1);
            }

            // Once every gold doc has been found, no later rank can add anything, so the scan
            // stops.
            if(currentRelevant == totalRelevant)
                break;
        }


        return avgPrecisionAccumulator / totalRelevant;
    }

    /**
     * Returns the 1-based position of the first gold doc, or 0 when none of the results is in the
     * gold set.
     */
    private int getTopRank(Set<Integer> goldSet, ScoreDoc[] scoredFiles)  {
        int topRank = 0;
        for(int i = 0;i < scoredFiles.length;i++) {
            if(goldSet.contains(scoredFiles[i].doc)) {
                topRank = (i+1);
                break;
            }
        }
        return topRank;
    }


    public String getLogTag() {
        return logTag;
    }


    /**
     * One CSV row per answered query; toString joins the fields with semicolons in the same order
     * as the header line that evaluate writes.
     */
    class QueryResults {
        String systemName;
        int id;
        String key;
        int rank;
        float recRank;
        int truePositives;
        float precision;
        int falseNegatives;
        float recall;
        float f1;

        float avgPrecision;

        public QueryResults(String systemName, int id, String key, int rank, float recRank, int truePositives, float precision, int falseNegatives, float recall, float f1, float avgPrecision) {
            this.systemName = systemName;
            this.id = id;
            this.key = key;
            this.rank = rank;
            this.recRank = recRank;
            this.truePositives = truePositives;
            this.precision = precision;
            this.falseNegatives = falseNegatives;
            this.recall = recall;
            this.f1 = f1;
            this.avgPrecision = avgPrecision;
        }

        @Override
        public String toString() {
            return String.join(";", Stream.<Serializable>of(systemName, id, key, rank, recRank, truePositives, precision, falseNegatives, recall, f1, avgPrecision).map(String::valueOf).collect(Collectors.toList()));
        }
    }
}
