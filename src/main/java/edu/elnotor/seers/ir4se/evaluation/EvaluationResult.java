package edu.elnotor.seers.ir4se.evaluation;

import java.io.Serializable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mean metrics of one evaluation run over a system's queries. The top-k values are fractions of
 * the queries, not percentages.
 */
public class EvaluationResult {
    private final int amountOfQueries;
    private final float top1;
    private final float top5;
    private final float top10;
    private final float meanReciprocalRank;
    private final float meanAveragePrecision;
    private final float averagePrecision;
    private final float averageRecall;
    private final float averageF1;

    public EvaluationResult(String systemName, int amountOfQueries, float top1, float top5, float top10,
                            float meanReciprocalRank, float meanAveragePrecision, float averagePrecision,
                            float averageRecall, float averageF1) {
        this.amountOfQueries = amountOfQueries;
        this.top1 = top1;
        this.top5 = top5;
        this.top10 = top10;
        this.meanReciprocalRank = meanReciprocalRank;
        this.meanAveragePrecision = meanAveragePrecision;
        this.averagePrecision = averagePrecision;
        this.averageRecall = averageRecall;
        this.averageF1 = averageF1;
    }

    /**
     * The nine columns from "% Top 1" to "Amount of Queries" of BugLocator's output header, joined
     * by ';'.
     */
    public String getCSVLine() {
        return Stream.<Serializable>of(top1, top5, top10, meanReciprocalRank, meanAveragePrecision,
                averagePrecision, averageRecall, averageF1, amountOfQueries)
                .map(String::valueOf).collect(Collectors.joining(";"));
    }
}
