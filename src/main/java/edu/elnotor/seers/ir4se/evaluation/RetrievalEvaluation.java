/*
 * Turns the rank of the first relevant result for one query, plus its average precision, into a
 * fixed set of per-query metrics that RetrievalAccumulation later sums.
 */
package edu.elnotor.seers.ir4se.evaluation;

import java.util.HashMap;
import java.util.Map;

public class RetrievalEvaluation {

    private final Map<Metric, Double> metrics = new HashMap<>();

    public RetrievalEvaluation(int hitsThreshold, int rank, double averagePrecision) {
        if(rank < 0)
            throw new IllegalArgumentException("Rank cannot be <0");

        metrics.put(Metric.RANK, (double) rank);
        // With threshold 10, rank 4 gives HITS 1.0 and RR 0.25, and rank 12 gives HITS 0.0; rank 0
        // yields 0.0 for both instead of dividing by zero.
        metrics.put(Metric.HITS, (rank > 0 && rank <= hitsThreshold) ? 1.0 : 0.0 );
        metrics.put(Metric.RR, rank == 0 ? 0.0 : 1.0/rank);
        metrics.put(Metric.AP, averagePrecision);
        metrics.put(Metric.HITS_THRESHOLD, (double) hitsThreshold);
    }

    public double getMetric(Metric metric) {
        return metrics.get(metric);
    }

    boolean containsMetric(Metric metric) {
        return metrics.containsKey(metric);
    }

    public RetrievalAccumulation toAccumulation() {
        return new RetrievalAccumulation(this);
    }


    public enum Metric {
        RANK,
        HITS,
        RR,
        AP,
        HITS_THRESHOLD
    }

    @Override
    public String toString() {
        return "RetrievalEvaluation{" +
                "metrics=" + metrics +
                '}';
    }
}
