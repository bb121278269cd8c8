/*
 * Collects one RetrievalStats per system name and renders them all as a semicolon-separated CSV
 * table. addStats appends pairs in call order, and generateCSVString writes a fixed header
 * followed by one row per pair in that same order. The first column of each row is the literal
 * tool label.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl;

import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class RetrievalStatsAccumulator {

    private List<Pair<String, RetrievalStats>> systemStats;

    public RetrievalStatsAccumulator() {
        // A synchronized list lets several threads call addStats concurrently.
        this.systemStats = Collections.synchronizedList(new ArrayList<>());
    }

    public void addStats(String systemName, RetrievalStats stats) {
        this.systemStats.add(new ImmutablePair<>(systemName, stats));
    }

    public String generateCSVString() {
        StringBuilder stringBuilder;
        // Thirteen columns, matching the order of values appended for each row below.
        stringBuilder = new StringBuilder("Tool;System;% Top 1;% Top 5;% Top 10;MRR;MAP;Precision;Recall;F1;Alpha;Lambda;Amount of queries\n");

        for(Pair<String, RetrievalStats> pair : this.systemStats) {
            String systemName = pair.getLeft();
            RetrievalStats retrievalStats = pair.getRight();
            // toString is called on each getter result, so every statistic except the query count
            // must be non-null or this call throws.
            stringBuilder.append(String.join(";", Arrays.asList("Lobster",
                    systemName,
                    retrievalStats.getPercentageTop1s().toString(),
                    retrievalStats.getPercentageTop5s().toString(),
                    retrievalStats.getPercentageTop10s().toString(),
                    retrievalStats.getMeanRecipRank().toString(),
                    retrievalStats.getMeanAvgPrecision().toString(),
                    retrievalStats.getMeanPrecision().toString(),
                    retrievalStats.getMeanRecall().toString(),
                    retrievalStats.getMeanF1score().toString(),
                    retrievalStats.getAlpha().toString(),
                    retrievalStats.getLambda().toString(),
                    String.valueOf(retrievalStats.getAmountOfQueries())))).append("\n");
        }
        return stringBuilder.toString();
    }
}
