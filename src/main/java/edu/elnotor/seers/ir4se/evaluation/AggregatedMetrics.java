/*
 * Keeps a value per metric key together with a count of how many inputs those values cover.
 * aggregate adds two tables key by key (a key found in only one table is kept as is) and passes
 * the sums and the combined count to the subclass's newAggregate. getMetric turns a summed value
 * back into a mean by dividing by that count.
 */
package edu.elnotor.seers.ir4se.evaluation;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AggregatedMetrics<M,B> {
    final Map<M, Double> metrics;
    /**
     * Starts at 1 because a table built from one base object stands for one input; the second
     * constructor overwrites it with a merged count.
     */
    int accumulatedAmount = 1;

    /**
     * initializeMetrics runs inside this super call, before any subclass constructor body, so
     * implementations must not rely on subclass instance fields.
     */
    AggregatedMetrics(B evaluationMetrics) {
        this.metrics = initializeMetrics(evaluationMetrics);
    }

    AggregatedMetrics(int accumulatedAmount, Map<M, Double> metrics) {
        this.accumulatedAmount = accumulatedAmount;
        this.metrics = metrics;
    }

    protected abstract Map<M, Double> initializeMetrics(B baseMetrics);

    public <T extends AggregatedMetrics<M,B>> T aggregate(T other) {
        Stream<Map.Entry<M, Double>> allEntries =
                Stream.concat(metrics.entrySet().stream(),other.metrics.entrySet().stream());
        Map<M, Double> collect = allEntries.collect(
                Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (d1, d2) -> d1 + d2
                )
        );
        int accumulatedAmount = this.accumulatedAmount + other.accumulatedAmount;

        return newAggregate(accumulatedAmount, collect);
    }

    protected abstract <T extends AggregatedMetrics<M,B>> T newAggregate(int accumulatedAmount, Map<M, Double> metrics);

    public double getMetric(M metric) {
        return metrics.get(metric) /  accumulatedAmount;
    }
}
