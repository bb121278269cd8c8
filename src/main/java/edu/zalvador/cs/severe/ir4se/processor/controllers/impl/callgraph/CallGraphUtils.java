package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalParser;

/**
 * Maps names of corpus docs and stack-trace files to the vertex names of the call graph.
 */
public class CallGraphUtils {

    private static final DefaultRetrievalParser PARSER = new DefaultRetrievalParser();

    /**
     * Normalizes a name as readCallGraph normalizes its classes: a name whose only '$' is followed
     * by a number is cut before it, any other '$' becomes a dot, and a file path becomes a class
     * name. For example, "a.B$1" gives "a.B", "a.B$In$1" gives "a.B.In.1" and "a/B.java" gives
     * "a.B".
     */
    public static String processCorpusDoc(String docName) {
        String name = docName;
        if (name.matches("[\\-\\.\\w]+\\$[0-9]+")) {
            name = name.substring(0, name.indexOf('$'));
        }
        return PARSER.processPath(name.replace('$', '.'));
    }
}
