package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraDistance;
import edu.uci.ics.jung.algorithms.shortestpath.Distance;
import edu.uci.ics.jung.algorithms.shortestpath.UnweightedShortestPath;
import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Structural similarity of a doc to a query: 1 / (1 + d), where d is the fewest calls between the
 * doc and the closest class of the query's stack trace, and 0 when d is over the distance
 * threshold or there is no path. The shortest paths are found with "dijkstra" or "bfs".
 */
public class StructuralSimilarityCalculator {

    private final float distThreshold;
    private final String distAlgorithm;
    private Graph<String, String> callGraph;
    private Distance<String> distance;
    private int distStack = -1;
    private final Set<String> notFoundInGraph = new LinkedHashSet<>();

    public StructuralSimilarityCalculator(float distThreshold, String distAlgorithm) throws SearchException {
        if (!"dijkstra".equalsIgnoreCase(distAlgorithm) && !"bfs".equalsIgnoreCase(distAlgorithm)) {
            throw new SearchException("Unknown shortest path algorithm (sp): " + distAlgorithm);
        }
        this.distThreshold = distThreshold;
        this.distAlgorithm = distAlgorithm;
    }

    public void setCallGraph(Graph<String, String> callGraph) {
        this.callGraph = callGraph;
        this.distance = "bfs".equalsIgnoreCase(distAlgorithm) ? new UnweightedShortestPath<>(callGraph)
                : new DijkstraDistance<>(callGraph);
    }

    /**
     * Leaves the distance found, or -1, in distStack. Stack classes missing from the graph are
     * collected in notFoundInGraph.
     *
     * @param bothDirections whether a path may also run from the doc to the stack class, and not
     *                       only from the stack class to the doc it calls
     */
    public float computeStructuralSimilarity(Set<String> stackDocs, String corpusDoc, boolean bothDirections) {
        distStack = -1;
        String docVertex = CallGraphUtils.processCorpusDoc(corpusDoc);
        if (stackDocs == null || !callGraph.containsVertex(docVertex)) {
            return 0;
        }
        double minDist = Double.MAX_VALUE;
        for (String stackDoc : stackDocs) {
            String stackVertex = CallGraphUtils.processCorpusDoc(stackDoc);
            if (!callGraph.containsVertex(stackVertex)) {
                notFoundInGraph.add(stackDoc);
                continue;
            }
            minDist = Math.min(minDist, getDistance(stackVertex, docVertex));
            if (bothDirections) {
                minDist = Math.min(minDist, getDistance(docVertex, stackVertex));
            }
        }
        if (minDist > distThreshold) {
            return 0;
        }
        distStack = (int) minDist;
        return (float) (1 / (1 + minDist));
    }

    private double getDistance(String from, String to) {
        Number dist = distance.getDistance(from, to);
        return dist == null ? Double.MAX_VALUE : dist.doubleValue();
    }

    public int getDistStack() {
        return distStack;
    }

    public void setDistStack(int distStack) {
        this.distStack = distStack;
    }

    public Set<String> getNotFoundInGraph() {
        return notFoundInGraph;
    }
}
