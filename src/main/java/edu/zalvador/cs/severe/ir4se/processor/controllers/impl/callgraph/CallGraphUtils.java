package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalParser;

/**
 * Maps names of corpus docs and stack-trace files to the vertex names of the call graph.
 */
public class CallGraphUtils {

    private static final DefaultRetrievalParser PARSER = new DefaultRetrievalParser();

    /**
     * Normalizes a name as readCallGraph normalizes its classes: a "C:" prefix is dropped, a
     * numbered inner class is cut to its outer class, any other '$' becomes a dot, and a file path
     * becomes a class name. For example, "C:a.B$1" gives "a.B" and "a/B.java" gives "a.B".
     */
    public static String processCorpusDoc(String docName) {
        String name = docName.trim();
        if (name.startsWith("C:")) {
            name = name.substring(2);
        }
        name = name.replaceAll("\\$[0-9]+$", "").replace('$', '.');
        return PARSER.processPath(name);
    }
}
