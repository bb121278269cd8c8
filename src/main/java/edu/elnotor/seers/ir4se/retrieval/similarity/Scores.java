/*
 * Immutable holder that pairs a result value with its minimum and maximum scores. The MinMaxScore
 * constructor copies the current bounds, so later updates to that tracker do not change this
 * holder. The result value is stored as given.
 */
package edu.elnotor.seers.ir4se.retrieval.similarity;

public class Scores<T> {

    private final T scores;

    private final float minScore;

    private final float maxScore;

    public Scores(T scores, MinMaxScore minMaxScore) {
        this.scores = scores;
        this.minScore = minMaxScore.minScore;
        this.maxScore = minMaxScore.maxScore;
    }

    public Scores(T scores, float minScore, float maxScore) {
        this.scores = scores;
        this.minScore = minScore;
        this.maxScore = maxScore;
    }

    public T getScores() {
        return scores;
    }

    public float getMinScore() {
        return minScore;
    }

    public float getMaxScore() {
        return maxScore;
    }
}
