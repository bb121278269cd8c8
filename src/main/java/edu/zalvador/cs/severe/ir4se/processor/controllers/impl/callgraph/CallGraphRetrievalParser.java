/*
 * Reads two input files for call-graph-based retrieval. readQueryStack turns blank-line-separated
 * blocks into a map from a Query, with only its id set, to the stack trace document names
 * normalized by the inherited getDocQueryStr. readCallGraph turns "C:"-prefixed caller/callee
 * lines into a directed JUNG graph of class names normalized by processPath. main loads a sample
 * graph and prints the unweighted shortest path between two classes.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalParser;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.exception.GraphException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParseException;
import edu.zalvador.cs.severe.ir4se.processor.exception.StackTraceException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallGraphRetrievalParser extends DefaultRetrievalParser {

    private static Logger LOGGER = LoggerFactory.getLogger(CallGraphRetrievalParser.class);

    /**
     * Read the Stack Trace file.
     * Format (blocks separated by empty lines):
     *      Query ID ==> Integer
     *      src file name
     *      # of stack trace files ==> Integer
     *      file name --- one per line
     * @param stackFilePath
     * @return map with the query and set with the stack traces filenames
     * @throws StackTraceException
     */
    public Map<Query, Set<String>> readQueryStack(String stackFilePath) throws StackTraceException {
        // LinkedHashMap keeps the blocks in file order.
        Map<Query, Set<String>> stackMap = new LinkedHashMap<>();
        File stackFile = new File(stackFilePath);
        // Valid stack trace file?
        if(!(stackFile.isFile() && stackFile.exists()))
            throw new StackTraceException("The Query Stack Trace file (" + stackFilePath + ") is not valid!");

        BufferedReader reader = null;
        try {
            // Open the Query Stack Trace file
            reader = new BufferedReader(new FileReader(stackFile));
            String line;
            // File:
            //   Query ID
            //   src file name (src)
            //   # src files
            //   file name
            //   #
            int lineNumber = 0;
            // Per-block state, reset after every blank line, so each block builds a fresh Query
            // and set.
            int numberTargetDocs = -1;
            Integer queryId = 0;
            Query query = new Query();
            Set<String> stackDocs = null;
            while((line = reader.readLine()) != null) {
                // lineNumber counts only non-blank lines inside the current block, so 1, 2 and 3
                // select the id, source and count lines.
                if(!(line.trim().isEmpty())) {
                    lineNumber++;
                    switch(lineNumber) {
                        case 1: // Query ID
                            // A non-numeric id throws NumberFormatException, which the catch below
                            // rethrows as StackTraceException.
                            queryId = Integer.valueOf(line.trim());
                            query.setQueryId(queryId);
                            break;
                        // The source file name is read but not stored.
                        case 2: // src file name
                            break;
                        case 3: // # of stack trace files
                            // The count only sizes the set; the number of names that follow is not
                            // checked against it, and a negative count makes HashSet throw, ending
                            // the read.
                            numberTargetDocs = Integer.parseInt(line.trim());
                            stackDocs = new HashSet<>(numberTargetDocs);
                            break;
                        default:
                            if(lineNumber >= 4) {
                                // Example: block "7 / Foo.java / 2 / a / b" maps query 7 to the
                                // normalized {a, b}; duplicate names collapse in the set. A block
                                // with fewer than three lines leaves stackDocs null and is
                                // dropped, while a count of 0 keeps an empty set.
                                stackDocs.add(getDocQueryStr(line));
                            }
                            break;
                    }
                }
                else {
                    // newline?
                    if(stackDocs != null)
                        stackMap.put(query, stackDocs);
                    lineNumber = 0;
                    numberTargetDocs = -1;
                    query = new Query();
                    stackDocs = null;
                }
            }
            // Add the very last
            if(stackDocs != null)
                stackMap.put(query, stackDocs);

        }
        catch(Exception e) {
            e.printStackTrace();
            // Error reading the file
            throw new StackTraceException(e.getMessage());
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(IOException e) {
                    throw new StackTraceException(e.getMessage());
                }
            }
        }
        return stackMap;
    }

    /**
     * Only granularity "C" is handled; any other value throws on the first non-blank line, while a
     * file with only blank lines returns an empty graph whatever the granularity.
     */
    public Graph<String, String> readCallGraph(String graphFilePath, String granularity) throws ParseException, GraphException {
        int lineNumber = 0;
        Graph<String, String> graph = new SparseGraph<>();
        BufferedReader graphFile = null;
        try {
            graphFile = new BufferedReader(new FileReader(graphFilePath));
            String line = null;
            while((line = graphFile.readLine()) != null) {
                // Counts every line, blank ones included, so error messages point at the physical
                // line.
                lineNumber++;
                String lineTrimmed = line.trim();
                if(!lineTrimmed.isEmpty()) {
                    switch(granularity) {
                        case "C": // Class
                            String granPrefix = granularity.toUpperCase() + ":";
                            // Lines without the "C:" prefix are skipped.
                            if(lineTrimmed.startsWith(granPrefix)) {
                                lineTrimmed = lineTrimmed.replaceFirst(granPrefix, "");
                                // Split using space as delimiter
                                String[] tokens = lineTrimmed.split(" ");
                                // Mal-formed?
                                if(tokens.length != 2)
                                    throw new GraphException("Malformed line at [" + lineNumber + "]: " + line);
                                // Remove all inner classes ($)
                                for(int i = 0; i < 2; i++) {
                                    // An anonymous class such as "a.B$1" is cut to "a.B"; a named
                                    // inner class "a.B$In" does not match and becomes "a.B.In"
                                    // below.
                                    if(tokens[i].matches("[\\-\\.\\w]+\\$[0-9]+")) {
                                        int indexInst = tokens[i].indexOf("$");
                                        if(indexInst != -1)
                                            tokens[i] = tokens[i].substring(0, indexInst);
                                    }
                                    tokens[i] = this.processPath(tokens[i].replaceAll("\\$", "."));
                                    // Re-adding an existing vertex leaves the graph unchanged.
                                    graph.addVertex(this.processPath(tokens[i]));
                                }
                                // The edge id is "caller-callee", so a repeated pair on another
                                // line maps to the same edge and is not added twice.
                                graph.addEdge(tokens[0] + "-" + tokens[1], tokens[0], tokens[1], EdgeType.DIRECTED);
                            }
                            break;
                        default:
                            throw new GraphException("Undefined parsing for granularity level [" + granularity + "].");
                    }
                }
            }
        }
        catch(Exception e) {
            // Every failure, including the GraphException thrown above, is rewrapped with the
            // original stack attached.
            GraphException e2 = new GraphException(e.getMessage());
            ExceptionUtils.addStackTrace(e, e2);
            throw e2;
        }
        finally {
            try {
                if(graphFile != null)
                    graphFile.close();
                // Runs in finally, so the counts are logged even when parsing failed partway.
                LOGGER.info("# of edges: "  + graph.getEdgeCount() + ", # of nodes: "  + graph.getVertexCount());
            }
            catch(IOException e) {
                GraphException e2 = new GraphException(e.getMessage());
                ExceptionUtils.addStackTrace(e, e2);
                throw e2;
            }
        }
        return graph;
    }

    /**
     * Demo run on a sample call graph at class granularity.
     */
    public static void main(String[] args) {
        Map<String, String> params = new HashMap<>();
        String granularity = "C";
        params.put("level", granularity);
        try {
            CallGraphRetrievalParser parser = new CallGraphRetrievalParser();
            Graph<String, String> callGraph = parser.readCallGraph("test_data\\call_graph\\argouml.txt", granularity);
            // Without weights, each edge counts as distance 1; getPath returns edge ids such as
            // "a-b", so the path size matches getDistance.
            DijkstraShortestPath<String, String> alg = new DijkstraShortestPath<>(callGraph);
            String n1 = "org.argouml.application.Main";
            String n2 = "org.apache.log4j.Logger";
            // Both endpoints are checked first, because the algorithm works only on vertices that
            // are in the graph.
            if(callGraph.containsVertex(n1) && callGraph.containsVertex(n2)) {
                List<String> path = alg.getPath(n1, n2);
                System.out.println("The shortest unweighted path from " + n1 + " to " + n2 + " is:");
                System.out.println(path.toString());
                System.out.println("Size: " + path.size() + " - " + alg.getDistance(n1, n2));
            }
            else {
                if(!callGraph.containsVertex(n1))
                    System.out.println("No vertex " + n1);
                if(!callGraph.containsVertex(n2))
                    System.out.println("No vertex " + n2);
            }
        }
        catch(GraphException | ParseException e) {
            // Failures are printed, not rethrown.
            e.printStackTrace();
        }
    }
}
