/*
 * Builds the call chain a.A to a.B to a.C and a calculator with threshold 1 using dijkstra. The
 * similarity of a class to a stack of source paths is expected to be 1 at distance 0, 0.5 at
 * distance 1 and 0 beyond the threshold, and getDistStack then reports -1. Stack files without a
 * vertex in the graph are collected in getNotFoundInGraph.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import static org.junit.Assert.assertEquals;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StructuralSimilarityCalculatorTest {

    @Test
    public void similarityFallsWithTheCallDistance() throws Exception {
        // a.A calls a.B, which calls a.C.
        Graph<String, String> graph = new DirectedSparseGraph<>();
        graph.addEdge("A-B", "a.A", "a.B");
        graph.addEdge("B-C", "a.B", "a.C");
        StructuralSimilarityCalculator calculator = new StructuralSimilarityCalculator(1, "dijkstra");
        calculator.setCallGraph(graph);
        // Stack entries are file paths; "a/A.java" stands for class a.A.
        Set<String> stack = new HashSet<>(Collections.singleton("a/A.java"));

        assertEquals(1f, calculator.computeStructuralSimilarity(stack, "a.A", true), 0);
        assertEquals(0, calculator.getDistStack());
        // 1 and 0.5 fit 1/(1 + distance).
        assertEquals(0.5f, calculator.computeStructuralSimilarity(stack, "a.B", true), 0);
        assertEquals(1, calculator.getDistStack());
        // Within two calls, beyond the threshold of one.
        assertEquals(0f, calculator.computeStructuralSimilarity(stack, "a.C", true), 0);
        assertEquals(-1, calculator.getDistStack());

        // An unknown file leaves the similarity from a/A.java unchanged.
        stack.add("x/Missing.java");
        assertEquals(0.5f, calculator.computeStructuralSimilarity(stack, "a.B", true), 0);
        assertEquals(Collections.singleton("x/Missing.java"), calculator.getNotFoundInGraph());
    }
}
