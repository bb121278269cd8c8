/*
 * Sums RetrievalEvaluation results across queries, with one slot for every AccumulatedMetric. A
 * table starts from one evaluation, accumulate folds more evaluations into it, and aggregate
 * merges whole tables. getMetric and calculateMetrics read each slot back either as a mean over
 * the count or as a plain total. summarize passes those read-back values on to a RetrievalSummary.
 */
package edu.elnotor.seers.ir4se.evaluation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RetrievalAccumulation extends AggregatedMetrics<RetrievalAccumulation.AccumulatedMetric,RetrievalEvaluation> {
    private RetrievalAccumulation(int amountAccumulated, Map<AccumulatedMetric, Double> metrics) {
        super(amountAccumulated,metrics);
    }

    RetrievalAccumulation(RetrievalEvaluation evaluationMetrics) {
       super(evaluationMetrics);
    }

    public RetrievalSummary summarize() {
        return new RetrievalSummary(this);
    }

    /**
     * Values come from getMetric, so each one is already a mean or a total as its constant
     * prescribes.
     */
    Map<AccumulatedMetric,Double> calculateMetrics() {
        return metrics.keySet()
                .stream()
                .collect(Collectors.toMap(Function.identity(), this::getMetric));
    }

    @Override
    protected <T extends AggregatedMetrics<AccumulatedMetric, RetrievalEvaluation>> T newAggregate(int accumulatedAmount, Map<AccumulatedMetric, Double> metrics) {
        return (T) new RetrievalAccumulation(accumulatedAmount,metrics);
    }

    @Override
    public double getMetric(AccumulatedMetric metric) {
        Double rawMetric = metrics.get(metric);
        // Example: RR values 1.0 and 0.5 give a raw MRR of 1.5 and a count of 2, read back as
        // 0.75; HITS values 1 and 0 make TOTAL_HITS read 1.0, while HITS_PERCENTAGE over the same
        // sum reads 0.5.
        if(metric.isAverage())
            return rawMetric / accumulatedAmount;
        else
            return rawMetric;
    }

    @Override
    protected Map<AccumulatedMetric, Double> initializeMetrics(RetrievalEvaluation baseMetrics) {
        Map<AccumulatedMetric, Double> accumulatedMetrics = new HashMap<>(10);

        for(AccumulatedMetric metric : AccumulatedMetric.values()) {
            double metricValue = getBaseMetricValue(baseMetrics, metric);
            accumulatedMetrics.put(metric, metricValue);
        }

        return accumulatedMetrics;
    }

    /**
     * TOTAL_QUERIES has a null base metric, which the HashMap inside RetrievalEvaluation never
     * holds as a key, so it takes its default 1.0 and counts one query per evaluation.
     */
    private double getBaseMetricValue(RetrievalEvaluation baseMetrics, AccumulatedMetric metric) {
        double metricValue;
        if(baseMetrics.containsMetric(metric.getBaseMetric()))
            metricValue = baseMetrics.getMetric(metric.getBaseMetric());
        else
            metricValue = metric.defaultValue;
        return metricValue;
    }

    /**
     * Changes this table in place, raising the count and every sum together so that the averaged
     * slots stay consistent with the count.
     */
    public void accumulate(RetrievalEvaluation evaluation) {
        accumulatedAmount++;

        for(AccumulatedMetric metric : AccumulatedMetric.values()) {
            double baseMetricValue = getBaseMetricValue(evaluation, metric);
            metrics.put(metric, metrics.get(metric)+baseMetricValue);
        }
    }

    /**
     * isAverage decides whether getMetric divides by the count; TOTAL_HITS and HITS_PERCENTAGE
     * share the HITS base metric and differ only in that flag.
     */
    public enum AccumulatedMetric {
        MRR(true, RetrievalEvaluation.Metric.RR, null),
        MAP(true, RetrievalEvaluation.Metric.AP, null),
        TOTAL_HITS(false, RetrievalEvaluation.Metric.HITS,null),
        HITS_PERCENTAGE(true,RetrievalEvaluation.Metric.HITS,null),
        TOTAL_QUERIES(false,null, 1.0);

        private final boolean isAverage;
        private final RetrievalEvaluation.Metric baseMetric;
        private final Double defaultValue;

        AccumulatedMetric(boolean isAverage, RetrievalEvaluation.Metric baseMetric, Double defaultValue) {
            this.isAverage = isAverage;
            this.baseMetric = baseMetric;
            this.defaultValue = defaultValue;
        }

        public boolean hasDefault() {
            return defaultValue != null;
        }

        public RetrievalEvaluation.Metric getBaseMetric() {
            return baseMetric;
        }

        public boolean isAverage() {
            return isAverage;
        }
    }
}
