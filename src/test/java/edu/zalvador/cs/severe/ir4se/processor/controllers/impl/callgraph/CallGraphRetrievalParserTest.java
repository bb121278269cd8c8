/*
 * Runs the parser's main in a separate JVM whose working directory is a temporary folder holding a
 * call-graph file, and captures its standard output. The test expects either the shortest
 * unweighted path between two fixed classes or a line naming the missing vertex.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallGraphRetrievalParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String runMain(String graph) throws Exception {
        File dir = tmp.newFolder();
        // main reads the graph from this relative path, so the process is started in dir.
        FileUtils.write(new File(dir, "test_data\\call_graph\\argouml.txt"), graph);
        // Reuses the running JVM and its class path.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), CallGraphRetrievalParser.class.getName())
                .directory(dir).start();
        // Output is read fully before waitFor so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    public void mainPrintsTheShortestPathOrTheMissingVertex() throws Exception {
        // Each "C:caller callee" line adds an edge; the Y$1 edge is a side branch, and the path
        // found has two edges.
        assertEquals("The shortest unweighted path from org.argouml.application.Main to org.apache.log4j.Logger is:\n"
                        + "[org.argouml.application.Main-org.a.X, org.a.X-org.apache.log4j.Logger]\nSize: 2 - 2.0\n",
                runMain("C:org.argouml.application.Main org.a.X\nC:org.a.X org.apache.log4j.Logger\n"
                        + "C:org.argouml.application.Main org.a.Y$1\n"));
        // Without an edge touching Logger, the vertex never exists.
        assertEquals("No vertex org.apache.log4j.Logger\n", runMain("C:org.argouml.application.Main org.a.X\n"));
    }
}
