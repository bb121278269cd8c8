/*
 * Chains the term-removal utilities over one feature-rows CSV and the sc data folder. The
 * splitters write train and test CSVs, ArffGenerator turns a split folder into ARFF files, the
 * evaluators print results and save models, and the replacers rebuild test files from the rows.
 * The steps must run in this order: ArffGenerator reads the cv and kf folders written by the
 * splitters, and the evaluators read the resulting ARFF folders. Rows are semicolon-separated with
 * the query id in the second field.
 */
package edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.CrossValidationDataSplitter;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.CrossValidationEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.CrossValidationTestSetReplacer;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.KFoldTestSetReplacer;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldCrossValidationDataSplitter;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldCrossValidationEvaluator;
import edu.zalvador.cs.severe.ir4se.processor.boundary.utilities.termrem.splitter.kfolds.KFoldSequentialCVDataSplitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TermRemovalPipelineTest {

    private static final String ROWS = "src/test/resources/termrem/features-terms-removed.csv";
    private static final String BASE_DIR = "src/test/resources/sc";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * A TreeSet makes comparisons ignore row order and collapses the many rows of one query into
     * one id.
     */
    private Set<String> queries(String name) throws Exception {
        return FileUtils.readLines(new File(tmp.getRoot(), name)).stream().map(l -> l.split(";")[1])
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void splittersEvaluatorsAndReplacersWork() throws Exception {
        File queriesFile = tmp.newFile("queries");
        // One system;query id line per query.
        FileUtils.write(queriesFile, "sysA;1\nsysA;2\nsysA;3\nsysA;4\n");

        // The two oldest queries train, the others test.
        CrossValidationDataSplitter.main(new String[] {"2", "0,1", ROWS, BASE_DIR, "sysA", path("cv"), queriesFile.getPath()});
        assertEquals(new TreeSet<>(Arrays.asList("2")), queries("cv/data-train-2-0.csv"));
        assertEquals(new TreeSet<>(Arrays.asList("3", "4")), queries("cv/data-test-2-0.csv"));

        // Each query falls into the test set of exactly one fold, with all its rows.
        KFoldCrossValidationDataSplitter.main(new String[] {"2", ROWS, queriesFile.getPath(), "sysA", path("kf")});
        Set<String> fold0 = queries("kf/cv-test-2-0.csv");
        Set<String> fold1 = queries("kf/cv-test-2-1.csv");
        // Together the two test folds hold 7 rows; since no query is in both, each of those rows
        // belongs to exactly one fold.
        assertEquals(7, FileUtils.readLines(new File(path("kf/cv-test-2-0.csv"))).size()
                + FileUtils.readLines(new File(path("kf/cv-test-2-1.csv"))).size());
        // retainAll leaves the intersection, which must be empty.
        fold0.retainAll(fold1);
        assertTrue(fold0.isEmpty());

        // Two date blocks: queries 1 and 2 train, 3 and 4 test.
        KFoldSequentialCVDataSplitter.main(new String[] {"1", ROWS, BASE_DIR, "sysA", path("seq"), queriesFile.getPath()});
        assertEquals(new TreeSet<>(Arrays.asList("3", "4")), queries("seq/cv-test-1-0.csv"));

        ArffGenerator.main(new String[] {path("cv"), path("cv-arff"), "2", "0"});
        List<String> arff = FileUtils.readLines(new File(path("cv-arff/data-test-2-0-sysA.arff")));
        // The class attribute takes -1 or 1, and each data line ends with its class value.
        assertTrue(arff.contains("@ATTRIBUTE class  {-1, 1}"));
        assertTrue(arff.contains("FW,0.25,0.04,-0.0,0.0,0.75,0.2,2.0794415416798357,0.25,0.0625,-0.0,0.0,0.0,0.0,1,-1"));
        ArffGenerator.main(new String[] {path("kf"), path("kf-arff"), "2", "1"});
        // The output name is the input file's name plus the system.
        assertTrue(new File(path("kf-arff/cv-train-2-1-sysA.arff")).exists());

        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures the evaluators' printed lines; System.out is restored in finally.
        System.setOut(new PrintStream(buffer, true));
        try {
            CrossValidationEvaluator.main(new String[] {"2", "null", path("cv-arff"), "sysA", tmp.newFolder("models").getPath()});
            KFoldCrossValidationEvaluator.main(new String[] {path("kf-arff"), "2", "sysA"});
        } finally {
            System.setOut(stdout);
        }
        List<String> printed = Arrays.asList(buffer.toString().split("\n"));
        // Per-fold lines begin with folds;fold;system, and the average line with folds;system;avg.
        assertTrue(printed.toString(), printed.stream().anyMatch(l -> l.startsWith("2;0;sysA;")));
        assertTrue(printed.toString(), printed.stream().anyMatch(l -> l.startsWith("2;sysA;avg;")));
        // The model is saved as RandomForest-folds-fold-system.model.
        assertTrue(new File(path("models/RandomForest-2-0-sysA.model")).exists());

        // A rerun into the same folder replaces the rebuilt files.
        for (int run = 0; run < 2; run++) {
            CrossValidationTestSetReplacer.main(new String[] {"2", ROWS, path("cv"), path("cv-new"), "0,1"});
            KFoldTestSetReplacer.main(new String[] {"2", ROWS, path("kf"), path("kf-new")});
        }
        assertEquals(new TreeSet<>(Arrays.asList("3", "4")), queries("cv-new/data-test-2-0.csv"));
        assertEquals(queries("cv-new/data-test-2-0.csv"), queries("cv-new/data-test-2-1.csv"));
        assertEquals(5, FileUtils.readLines(new File(path("cv-new/data-test-2-0.csv"))).size());
        // The k-fold replacer keeps each fold's queries and its total of 7 rows.
        assertEquals(queries("kf/cv-test-2-1.csv"), queries("kf-new/cv-test-2-1.csv"));
        assertEquals(7, FileUtils.readLines(new File(path("kf-new/cv-test-2-0.csv"))).size()
                + FileUtils.readLines(new File(path("kf-new/cv-test-2-1.csv"))).size());
    }
}
