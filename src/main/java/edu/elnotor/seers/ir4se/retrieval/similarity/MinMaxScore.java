/*
 * Tracks a running minimum and maximum score. With no updates, minScore stays above maxScore.
 */
package edu.elnotor.seers.ir4se.retrieval.similarity;

public class MinMaxScore {

    public float minScore = Float.MAX_VALUE;

    public float maxScore = -Float.MAX_VALUE;

    public void updateScores(float newScore) {
        minScore = newScore < minScore ? newScore : minScore;
        maxScore = newScore > maxScore ? newScore : maxScore;
    }
}
