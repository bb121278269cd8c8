package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.controllers.RetrievalEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;
import edu.zalvador.cs.severe.ir4se.processor.exception.EvaluationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates ranked results against relevance judgments. A query whose relevant docs were not
 * retrieved gets the rank corpus size + 1, worse than any real rank, and a reciprocal rank of 0.
 * True positives, precision, false negatives, recall and F1 count only the first n results; the
 * ranks and the average precision use them all.
 */
public class DefaultRetrievalEvaluator implements RetrievalEvaluator {

    private final int corpusSize;
    private final int n;

    public DefaultRetrievalEvaluator(int corpusSize) {
        this(corpusSize, Integer.MAX_VALUE);
    }

    public DefaultRetrievalEvaluator(int corpusSize, int n) {
        this.corpusSize = corpusSize;
        this.n = n;
    }

    @Override
    public List<Double> evaluateRelJudgment(RelJudgment relJudgment, List<RetrievalDoc> results)
            throws EvaluationException {
        if (relJudgment == null) {
            throw new EvaluationException("There is no relevance judgment for the results");
        }
        if (results == null) {
            results = Collections.emptyList();
        }
        Set<RetrievalDoc> relevant = new HashSet<>(relJudgment.getRelevantDocs());

        double firstRank = corpusSize + 1;
        double relevantSeen = 0;
        double precisionSum = 0;
        double truePositives = 0;
        for (int i = 0; i < results.size(); i++) {
            if (relevant.contains(results.get(i))) {
                if (relevantSeen == 0) {
                    firstRank = i + 1;
                }
                relevantSeen++;
                // Example: relevant docs at ranks 1 and 3 add 1/1 and 2/3.
                precisionSum += relevantSeen / (i + 1);
                if (i < n) {
                    truePositives++;
                }
            }
        }

        double recipRank = relevantSeen > 0 ? 1 / firstRank : 0;
        int considered = Math.min(n, results.size());
        double precision = considered > 0 ? truePositives / considered : 0;
        double recall = relevant.isEmpty() ? 0 : truePositives / relevant.size();
        double f1 = precision + recall > 0 ? 2 * precision * recall / (precision + recall) : 0;
        double avgPrecision = relevant.isEmpty() ? 0 : precisionSum / relevant.size();

        return new ArrayList<>(Arrays.asList(firstRank, recipRank, truePositives, precision,
                relevant.size() - truePositives, recall, f1, avgPrecision));
    }

    /**
     * The top-k values are the fractions of the queries that found a relevant doc at rank k or
     * better; the others are means over the queries.
     */
    @Override
    public RetrievalStats evaluateModel(Map<Query, List<Double>> queryEvals) {
        return new RetrievalStats(topShare(queryEvals, 1), topShare(queryEvals, 5), topShare(queryEvals, 10),
                mean(queryEvals, 1), mean(queryEvals, 7), mean(queryEvals, 3), mean(queryEvals, 5),
                mean(queryEvals, 6), queryEvals);
    }

    private Double topShare(Map<Query, List<Double>> queryEvals, int k) {
        long found = queryEvals.values().stream().filter(e -> e.get(1) > 0 && e.get(0) <= k).count();
        return queryEvals.isEmpty() ? 0.0 : (double) found / queryEvals.size();
    }

    private Double mean(Map<Query, List<Double>> queryEvals, int index) {
        return queryEvals.values().stream().mapToDouble(e -> e.get(index)).average().orElse(0.0);
    }

    @Override
    public List<RetrievalDoc> filterRelevantDocs(RelJudgment relJudgment, List<RetrievalDoc> results) {
        List<RetrievalDoc> relevantDocs = new ArrayList<>();
        for (RetrievalDoc relevantDoc : relJudgment.getRelevantDocs()) {
            RetrievalDoc doc = new RetrievalDoc();
            doc.setDocId(relevantDoc.getDocId());
            int index = results.indexOf(relevantDoc);
            if (index != -1) {
                doc.setDocRank(index + 1);
                doc.setScore(results.get(index).getDocScore());
            }
            relevantDocs.add(doc);
        }
        return relevantDocs;
    }
}
