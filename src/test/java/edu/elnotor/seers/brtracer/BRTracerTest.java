/*
 * Runs the BRTracer command line once over the shared test data, restricted to systems matching
 * "sysA". It checks that one run writes result rows for both BRTracer and BugLocator, plus a stats
 * file for each method.
 */
package edu.elnotor.seers.brtracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BRTracerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesBRTracerAndBugLocatorRows() throws Exception {
        File out = new File(tmp.getRoot(), "out.csv");
        BRTracer.main(new String[] {"-d", "src/test/resources/bl", "-i", new File(tmp.getRoot(), "index").getPath(),
                "-o", out.getPath(), "-I", "sysA"});

        List<String> rows = FileUtils.readLines(out);
        // The header plus one row per method, with BRTracer's row before BugLocator's.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("BRTracer;sysA;0.75;"));
        assertTrue(rows.get(2), rows.get(2).startsWith("BugLocator;sysA;0.75;"));
        // Same length as the BugLocator stats file checked in BugLocatorTest: two leading lines,
        // then one row for each of the four reports.
        assertEquals(6, FileUtils.readLines(new File(tmp.getRoot(), "BRTracer-sysA-stats.csv")).size());
        assertEquals(6, FileUtils.readLines(new File(tmp.getRoot(), "BugLocator-sysA-stats.csv")).size());
    }
}
