/*
 * Writes per-query evaluation rows to a semicolon-separated file. For every query in queryEvals
 * and every relevant document listed for it, the writer looks the document up in the corpus to get
 * its original name. It then emits system;queryId;docName;rank;retrievedCount;corpusSize;score.
 * For example, system S, query 3, Foo.java ranked 2 out of 50 retrieved, a corpus of 400 and a
 * score of 0.7 give "S;3;Foo.java;2;50;400;0.7". All four inputs come from the constructor.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalWriter;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.WritingException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QureRetrievalWriter implements RetrievalWriter {

    private String system;
    /**
     * The full document collection; its size fills the sixth column, and its entries supply
     * original names.
     */
    private List<RetrievalDoc> corpus;
    /**
     * Each query mapped to its relevant documents, which carry the rank and score written per row.
     */
    private Map<Query, List<RetrievalDoc>> queryEvals;
    /**
     * Keyed by query id; the value is written as the fifth column, and an id with no entry prints
     * "null".
     */
    private Map<Integer, Integer> queryRetDocsSize;

    public QureRetrievalWriter(String system, List<RetrievalDoc> corpus, Map<Query, List<RetrievalDoc>> queryEvals,
                               Map<Integer, Integer> queryRetDocsSize) {
        this.system = system;
        this.corpus = corpus;
        this.queryEvals = queryEvals;
        this.queryRetDocsSize = queryRetDocsSize;
    }

    @Override
    public void writeStats(RetrievalStats stats, String statsFilePath) throws WritingException {
        FileWriter writer = null;

        try {
            File stFile = new File(statsFilePath);
            // Validating the output file path
            if (stFile.isDirectory()) {
                // This RuntimeException is caught by the catch below and reaches callers as a
                // WritingException.
                throw new RuntimeException("Output file invalid: " + statsFilePath);
            } else {
                // FileWriter truncates an existing file, so each call replaces earlier output.
                writer = new FileWriter(statsFilePath);
            }

            // Writing result to the output file
            Set<Map.Entry<Query, List<RetrievalDoc>>> qRelJudgementSet = queryEvals.entrySet();
            for (Map.Entry<Query, List<RetrievalDoc>> entry: qRelJudgementSet) {
                List<RetrievalDoc> relDocs = entry.getValue();
                for( RetrievalDoc doc : relDocs) {
                    int queryId = entry.getKey().getQueryId();
                    // Lookup depends on RetrievalDoc equality; a document absent from the corpus
                    // gives -1, and the get call below then throws, which ends up as a
                    // WritingException.
                    int indexOfRelDoc = this.corpus.indexOf(doc);
                    RetrievalDoc retrievalDoc = this.corpus.get(indexOfRelDoc);
                    String docName = retrievalDoc.getOriginalDocName();

                    String quResult = this.system;

                    quResult += ";" + queryId;
                    quResult += ";" + docName;
                    // A rank of 0 marks a relevant document that the run did not return, so the
                    // label replaces the number.
                    if(doc.getDocRank() == 0 ) {
                        quResult += ";" + "NOT_RETRIEVED";
                    }
                    else {
                        quResult += ";" + doc.getDocRank();
                    }
                    quResult += ";" + queryRetDocsSize.get(queryId);
                    quResult += ";" + this.corpus.size();
                    quResult += ";" + doc.getDocScore();
                    writer.write(quResult);
                    writer.write("\n");
                }
            }
        } catch (Exception e) {
            // The original stack trace is copied onto the wrapper so the root cause stays visible.
            WritingException exception = new WritingException(e.getMessage());
            ExceptionUtils.addStackTrace(e, exception);
            throw exception;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                throw new WritingException(e.getMessage());
            }
        }
    }

    @Override
    public void writeQueryResults(Map<Query, List<RetrievalDoc>> queryRes, String outFilePath) throws WritingException {
        throw new UnsupportedOperationException();
    }
}
