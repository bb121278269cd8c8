/*
 * Drives BugLocator's main over a data folder that holds one subfolder per system, then reads the
 * semicolon-separated summary file and the per-system stats file it writes. runBugLocator fixes
 * the data, index and output paths in the temporary folder and appends filter options, so each
 * test varies only the filters. The tests cover the metrics for the shared data, a bug report
 * without a description, include and exclude filters on system names, and the exit status on bad
 * arguments. Bad arguments run in a separate JVM, because an exit with status 1 would otherwise
 * end the test run.
 */
package edu.elnotor.seers.buglocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BugLocatorTest {

    static final String DATA = "src/test/resources/bl";
    /**
     * First line of the summary file; the rows asserted below follow the same field order.
     */
    static final String HEADER = "Method;System;% Top 1;% Top 5;% Top 10;MRR;MAP;Average Precision;Average Recall;F1;Amount of Queries;Alpha";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The filters go after the base arguments. Every call writes to the same out.csv, and
     * includeAndExcludePickSystems relies on each run replacing that file rather than appending to
     * it.
     */
    private List<String> runBugLocator(String... filters) throws Exception {
        File out = new File(tmp.getRoot(), "out.csv");
        String[] base = {"-d", DATA, "-i", new File(tmp.getRoot(), "index").getPath(), "-o", out.getPath()};
        String[] args = new String[base.length + filters.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(filters, 0, args, base.length, filters.length);
        BugLocator.main(args);
        return FileUtils.readLines(out);
    }

    @Test
    public void writesOneRowAndTheStatsFile() throws Exception {
        List<String> rows = runBugLocator("-a", "0.3");
        assertEquals(HEADER, rows.get(0));
        // The last field echoes the alpha given with -a; the sysN test passes no -a and still ends
        // in 0.3.
        assertEquals("BugLocator;sysA;0.75;0.75;0.75;0.75;0.75;0.625;0.75;0.6666667;4;0.3", rows.get(1));
        assertEquals(2, rows.size());

        List<String> stats = FileUtils.readLines(new File(tmp.getRoot(), "BugLocator-sysA-stats.csv"));
        // Two leading lines, then reports 1 to 4 at indexes 2 to 5.
        assertEquals(6, stats.size());
        // Report 3 shares no word with the code: only the earlier report 1 points at its file.
        assertEquals("sysA;3;3;1;1.0;1;1.0;0;1.0;1.0;1.0", stats.get(4));
        // Report 4 has the same text, but report 1 was resolved after report 4 was created.
        assertEquals("sysA;4;4;0;0.0;0;0.0;1;0.0;0.0;0.0", stats.get(5));
    }

    @Test
    public void aMissingDescriptionAddsNoQueryTerm() throws Exception {
        // newFolder with two names creates data/sysN, so system.getParent() is a data folder whose
        // only system is sysN.
        File system = tmp.newFolder("data", "sysN");
        FileUtils.write(new File(system, "source-code.json"),
                "{\"file_path\":\"A.java\",\"file_package_path\":\"n.A\",\"import_fully_qualified_names\":[],\"text\":\"null pointer check value\"}\n"
                + "{\"file_path\":\"B.java\",\"file_package_path\":\"n.B\",\"import_fully_qualified_names\":[],\"text\":\"render page view\"}\n");
        // The report has a title but no description field.
        FileUtils.write(new File(system, "bug-reports.json"),
                "{\"key\":\"1\",\"title\":\"render crash\",\"creation_date\":\"2004-01-01 10:00:00\",\"fixed_files\":[\"n.B\"]}\n");
        File out = new File(tmp.getRoot(), "out.csv");
        BugLocator.main(new String[] {"-d", system.getParent(), "-i", new File(tmp.getRoot(), "index").getPath(), "-o", out.getPath()});

        // Only B holds a word of the title: precision 1.0.
        assertEquals("BugLocator;sysN;1.0;1.0;1.0;1.0;1.0;1.0;1.0;1.0;1;0.3", FileUtils.readLines(out).get(1));
    }

    @Test
    public void includeAndExcludePickSystems() throws Exception {
        // A count of 1 is the header alone. The exclude name matches sysA regardless of case. With
        // -I sys added, sysA is still written. An include of "oth" selects no system.
        assertEquals(1, runBugLocator("-e", "SYSA").size());
        assertEquals(2, runBugLocator("-e", "sysa", "-I", "sys").size());
        assertEquals(1, runBugLocator("-I", "oth").size());
    }

    @Test
    public void badArgumentsEndWithStatusOne() throws Exception {
        // Each case starts a new JVM on the same class path, working in the temporary folder, so
        // the relative "empty" of the second case resolves to the folder created next. The error
        // stream is merged into the output, which lets the message check see what was printed
        // there.
        String java = System.getProperty("java.home") + "/bin/java";
        tmp.newFolder("empty");
        String[][] cases = {{"-d", "no-such-folder"}, {"-d", "empty"}, {"--unknown"}};
        String[] messages = {"no-such-folder' does not exist", "No subfolders in the data folder", "unrecognized arguments"};
        for (int i = 0; i < cases.length; i++) {
            List<String> command = new ArrayList<>(Arrays.asList(java, "-cp",
                    System.getProperty("java.class.path"), BugLocator.class.getName()));
            command.addAll(Arrays.asList(cases[i]));
            Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(output, 1, process.waitFor());
            assertTrue(output, output.contains(messages[i]));
        }
    }
}
