/*
 * Re-keys the read-back values of one RetrievalAccumulation under SummarizedMetric so that several
 * accumulations can be combined. Each summary starts with a count of 1. aggregate adds values and
 * counts, and the inherited getMetric divides every value by the count, so totals and averages
 * alike become means over the summaries. For example, MRR values of 0.6 and 0.4 give 0.5, and
 * TOTAL_QUERIES values of 30 and 50 give an AVERAGE_QUERIES of 40.
 */
package edu.elnotor.seers.ir4se.evaluation;

import edu.elnotor.seers.ir4se.evaluation.RetrievalAccumulation.AccumulatedMetric;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class RetrievalSummary extends AggregatedMetrics<RetrievalSummary.SummarizedMetric,RetrievalAccumulation> {

    RetrievalSummary(RetrievalAccumulation retrievalAccumulation) {
        super(retrievalAccumulation);
    }

    private RetrievalSummary(int accumulatedAmount, Map<SummarizedMetric, Double> metrics) {
        super(accumulatedAmount, metrics);
    }

    @Override
    protected Map<SummarizedMetric, Double> initializeMetrics(RetrievalAccumulation baseMetrics) {
        // Values arrive already resolved by calculateMetrics, so averaged metrics are not divided
        // again here.
        return baseMetrics.calculateMetrics()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        (e) -> SummarizedMetric.of(e.getKey()),
                        Map.Entry::getValue
                ));
    }

    @Override
    protected <T extends AggregatedMetrics<SummarizedMetric, RetrievalAccumulation>> T newAggregate(int accumulatedAmount, Map<SummarizedMetric, Double> metrics) {
        return (T) new RetrievalSummary(accumulatedAmount, metrics);
    }

    public enum SummarizedMetric {
        AVERAGE_QUERIES(AccumulatedMetric.TOTAL_QUERIES, "Avg. queries"),
        AVERAGE_HITS(AccumulatedMetric.TOTAL_HITS, "Avg. HITS"),
        AVERAGE_HITS_PERCENTAGE(AccumulatedMetric.HITS_PERCENTAGE, "Avg. % HITS"),
        AVERAGE_MRR(AccumulatedMetric.MRR, "Avg. MRR"),
        AVERAGE_MAP(AccumulatedMetric.MAP, "Avg. MAP");

        /**
         * Reverse lookup for of. A static enum field is initialized after all constants exist, so
         * values() is complete here, and each constant names a distinct AccumulatedMetric, so
         * toMap meets no duplicate key.
         */
        private static final Map<AccumulatedMetric,SummarizedMetric> baseMetrics =
                Arrays.stream(SummarizedMetric.values())
                        .collect(Collectors.toMap(
                                (v) -> v.baseMetric,
                                (v) -> v
                        ));
        private final AccumulatedMetric baseMetric;
        private final String name;

        SummarizedMetric(AccumulatedMetric baseMetric, String name) {
            this.baseMetric = baseMetric;
            this.name = name;
        }

        /**
         * Returns null for an AccumulatedMetric that no constant is built from.
         */
        public static SummarizedMetric of(AccumulatedMetric metric) {
            return baseMetrics.get(metric);
        }

        public String getName() {
            return name;
        }
    }
}
