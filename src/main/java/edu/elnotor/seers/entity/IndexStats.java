/*
 * Snapshot of document-length statistics for an index: minimum, maximum, median, and the average
 * minus and plus three standard deviations as ints. Values are set only in the constructor.
 */
package edu.elnotor.seers.entity;

/**
 * Some basic stats about a given index
 */
public class IndexStats {
    private final int minLength;
    private final int maxLength;
    private int avgLengthMinus3Sigma;
    private int avgLengthPlus3Sigma;
    private float medianLength;

    /**
     * Argument order differs from field order: the median comes third, before the two sigma
     * bounds, so swapping positions silently mislabels values.
     */
    public IndexStats(int minLength, int maxLength, float medianLength,
                      int avgLengthMinus3Sigma, int avgLengthPlus3Sigma) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.medianLength = medianLength;
        this.avgLengthMinus3Sigma = avgLengthMinus3Sigma;
        this.avgLengthPlus3Sigma = avgLengthPlus3Sigma;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getAvgLengthMinus3Sigma() {
        return avgLengthMinus3Sigma;
    }

    public int getAvgLengthPlus3Sigma() {
        return avgLengthPlus3Sigma;
    }

    public float getMedianLength() {
        return this.medianLength;
    }
}
