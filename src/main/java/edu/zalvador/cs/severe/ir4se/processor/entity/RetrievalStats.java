/*
 * Holds the results of one evaluation run: eight mean values and a map of values per query. The
 * constructor sets all of these once, and no setter changes them. Alpha and lambda are not
 * constructor arguments and stay null until their setters are called. The map is kept by the
 * reference given, so getAmountOfQueries counts its entries as they are at the moment of the call.
 */
package edu.zalvador.cs.severe.ir4se.processor.entity;

import java.util.List;
import java.util.Map;

/**
 * The evaluation of a retrieval model over all its queries: the mean values, and the eight values
 * of each query in the order the queries were evaluated. The top-k values are fractions of the
 * queries.
 */
public class RetrievalStats {

    private Double percentageTop1s;
    private Double percentageTop5s;
    private Double percentageTop10s;
    private Double meanRecipRank;
    private Double meanAvgPrecision;
    private Double meanPrecision;
    private Double meanRecall;
    private Double meanF1score;
    /**
     * DefaultRetrievalWriter prints each list in its order under the header columns: rank, rec.
     * rank, true positives, precision, false negatives, recall, f1 score and avg precision.
     */
    private Map<Query, List<Double>> queryStats;
    /**
     * Stays null unless setAlpha is called after construction.
     */
    private Double alpha;
    private Integer lambda;

    public RetrievalStats(Double percentageTop1s, Double percentageTop5s, Double percentageTop10s,
                          Double meanRecipRank, Double meanAvgPrecision, Double meanPrecision, Double meanRecall,
                          Double meanF1score, Map<Query, List<Double>> queryStats) {
        this.percentageTop1s = percentageTop1s;
        this.percentageTop5s = percentageTop5s;
        this.percentageTop10s = percentageTop10s;
        this.meanRecipRank = meanRecipRank;
        this.meanAvgPrecision = meanAvgPrecision;
        this.meanPrecision = meanPrecision;
        this.meanRecall = meanRecall;
        this.meanF1score = meanF1score;
        this.queryStats = queryStats;
    }

    public Double getPercentageTop1s() {
        return percentageTop1s;
    }

    public Double getPercentageTop5s() {
        return percentageTop5s;
    }

    public Double getPercentageTop10s() {
        return percentageTop10s;
    }

    public Double getMeanRecipRank() {
        return meanRecipRank;
    }

    public Double getMeanAvgPrecision() {
        return meanAvgPrecision;
    }

    public Double getMeanPrecision() {
        return meanPrecision;
    }

    public Double getMeanRecall() {
        return meanRecall;
    }

    public Double getMeanF1score() {
        return meanF1score;
    }

    public Map<Query, List<Double>> getQueryStats() {
        return queryStats;
    }

    /**
     * Throws NullPointerException when the constructor was given a null map.
     */
    public int getAmountOfQueries() {
        return queryStats.size();
    }

    public Double getAlpha() {
        return alpha;
    }

    public void setAlpha(Double alpha) {
        this.alpha = alpha;
    }

    /**
     * The distance threshold of the call-graph runs.
     */
    public Integer getLambda() {
        return lambda;
    }

    public void setLambda(Integer lambda) {
        this.lambda = lambda;
    }
}
