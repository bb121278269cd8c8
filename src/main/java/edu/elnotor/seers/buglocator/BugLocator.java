/*
 * Command-line evaluation of a BugLocator-style retriever over the systems found in a data folder.
 * BugLocatorRunner parses arguments, picks the system subfolders, and for each system that has a
 * bug-reports.json builds a retriever through buildRetriever and writes one CSV row per evaluator
 * result. buildRetriever relies on Index, which builds the source code and bug report indexes when
 * their folders are missing and then loads the stats and package tree kept with the source code
 * index. The retriever combines an RVSM retriever over source code with the bug report index,
 * weighted by alpha.
 */
package edu.elnotor.seers.buglocator;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.elnotor.seers.buglocator.index.building.BugReportIndexBuilder;
import edu.elnotor.seers.buglocator.index.building.SourceCodeIndexBuilder;
import edu.elnotor.seers.buglocator.retrieval.BugLocatorRetriever;
import edu.elnotor.seers.buglocator.retrieval.RVSMRetriever;
import edu.elnotor.seers.entity.IndexStats;
import edu.elnotor.seers.entity.PackageTree;
import edu.elnotor.seers.ir4se.evaluation.EvaluationResult;
import edu.elnotor.seers.ir4se.evaluation.RetrievalEvaluator;
import edu.elnotor.seers.ir4se.exception.ArgumentValidationException;
import edu.elnotor.seers.ir4se.index.building.IndexBuilder;
import edu.elnotor.seers.ir4se.retrieval.IndexRetriever;
import edu.elnotor.seers.ir4se.retrieval.TFIDFRetriever;
import edu.elnotor.seers.ir4se.running.EvaluationRunner;
import edu.zalvador.cs.severe.ir4se.processor.exception.SearchException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;

/**
 * Reimplementation of the BugLocator tool.
 */
public class BugLocator {

    /**
     * Validation errors become a plain message and exit status 1; IOException and SearchException
     * propagate out of main.
     */
    public static void main(String[] args) throws IOException, SearchException {
        try {

            new BugLocatorRunner().run(args);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds both indexes if missing, opens the source code index for a TF-IDF retriever that
     * RVSMRetriever wraps together with the index stats, and opens the bug report index for the
     * outer BugLocatorRetriever, which receives alpha unchanged as its combination factor.
     */
    public static BugLocatorRetriever buildRetriever(String systemName, Path dataPath, Path indexPath, float alpha) throws IOException {
        Index index = new Index(systemName, dataPath, indexPath).buildIfNotPresent();
        Path sourceCodeIndexPath = index.getSourceCodeIndexPath();
        Path bugReportsIndexPath = index.getBugReportsIndexPath();
        IndexStats indexStats = index.getIndexStats();
        TFIDFRetriever tfidfRetriever =
                new TFIDFRetriever(IndexRetriever.VocabularySource.TITLE_AND_DESCRIPTION,
                        DirectoryReader.open(FSDirectory.open(sourceCodeIndexPath)));
        RVSMRetriever rvsmRetriever = new RVSMRetriever(tfidfRetriever, indexStats);
        return new BugLocatorRetriever(IndexRetriever.VocabularySource.TITLE_AND_DESCRIPTION,
                DirectoryReader.open(FSDirectory.open(bugReportsIndexPath)), rvsmRetriever, alpha);
    }


    /**
     * Supplies the tool name and description to EvaluationRunner and overrides evaluate and
     * createArgumentParser to drive the per-system evaluation.
     */
    public static class BugLocatorRunner extends EvaluationRunner {

        protected BugLocatorRunner() {
            super("BugLocator", "Reimplementation of the BugLocator tool proposed by Zhou et al.");
        }

        /**
         * Produces a single evaluator; the path it receives is the same source-code/<system>
         * folder in which Index builds the source code index.
         */
        protected RetrievalEvaluator[] createRetrievalEvaluators(
                Path dataPath, Path indexPath, float alpha, String systemName, Path outPath) throws IOException {
            BugLocatorRetriever bugLocatorRetriever = buildRetriever(systemName, dataPath, indexPath, alpha);
            RetrievalEvaluator bugLocatorEvaluator = new RetrievalEvaluator(bugLocatorRetriever, systemName,
                    dataPath, "BugLocator", indexPath.resolve(Paths.get("source-code", systemName)), outPath);

            return new RetrievalEvaluator[] { bugLocatorEvaluator };
        }

        /**
         * Include takes priority over exclude: with a non-empty include list only folders whose
         * lower-cased name contains some include entry are kept, otherwise folders containing any
         * exclude entry are dropped. For example, include ["Eclipse"] keeps "eclipse-jdt" and
         * "org.eclipse.ui" but drops "tomcat". Plain files are filtered out after the emptiness
         * check, so a data folder holding only files yields an empty array rather than an
         * exception.
         */
        private String[] getSystemNames(Path dataPath, List<String> excludeSystems, List<String> includeSystems) throws ArgumentValidationException {
            File dataFolder = dataPath.toFile();
            // listFiles returns null when the path cannot be listed as a directory, which the next
            // check treats like an empty folder.
            File[] systemFolders = dataFolder.listFiles();

            if (systemFolders == null || systemFolders.length == 0) {
                throw new ArgumentValidationException("No subfolders in the data folder");
            }

            Stream<String> folderNames = Stream.of(systemFolders)
                    .filter(File::isDirectory)
                    .map(File::getName);

            if (includeSystems != null && includeSystems.size() > 0) {
                List<String> lowerCaseIncludes =
                        includeSystems.stream()
                                .map(String::toLowerCase)
                                .collect(Collectors.toList());

                return folderNames
                        .filter(n -> lowerCaseIncludes.stream()
                                .anyMatch(i -> n.toLowerCase().contains(i)))
                        .toArray(String[]::new);
            } else if (excludeSystems != null) {
                List<String> lowerCaseExcludes =
                        excludeSystems.stream()
                                .map(String::toLowerCase)
                                .collect(Collectors.toList());

                return folderNames
                        .filter(n -> lowerCaseExcludes.stream()
                                .noneMatch(e -> n.toLowerCase().contains(e)))
                        .toArray(String[]::new);
            } else {
                return folderNames.toArray(String[]::new);
            }
        }

        /**
         * Reads the data folder argument and returns the corresponding Path object.
         * Verifies that the data folder exists and is in fact a directory.
         *
         * @return A {@link Path} object representing the data folder.
         * @throws ArgumentValidationException If the provided path doesn't exist or isn't a directory.
         */
        private Path getAndValidateDataPath(Namespace arguments) throws ArgumentValidationException {
            Path dataPath = Paths.get(arguments.getString("data_folder"));

            if (!Files.exists(dataPath)) {
                throw new ArgumentValidationException(String.format("Data folder '%s' does not exist", dataPath.toAbsolutePath().toString()));
            }

            if (!Files.isDirectory(dataPath)) {
                throw new ArgumentValidationException(String.format("Data folder '%s' is not a directory", dataPath.toAbsolutePath().toString()));
            }
            return dataPath;
        }

        @Override
        protected void evaluate(Namespace arguments) throws ArgumentValidationException, IOException, SearchException {
            Path dataPath = getAndValidateDataPath(arguments);
            Path indexPath = Paths.get(arguments.getString("index_folder"));
            Path outputFilePath = Paths.get(arguments.getString("output_file"));
            float alpha = arguments.getFloat("alpha");
            List<String> excludeSystems = arguments.getList("exclude");
            List<String> includeSystems = arguments.getList("include");
            File outFile = outputFilePath.toFile();
            // getAbsoluteFile is needed because a bare file name such as the default has no
            // parent, and getParentFile would then return null.
            Path outFolder = outFile.getAbsoluteFile().getParentFile().toPath();
            // Opening the PrintWriter creates or truncates the file, and try-with-resources closes
            // it even if an evaluation throws.
            try (PrintWriter outputWriter = new PrintWriter(outFile)) {
                String[] systemNames = getSystemNames(dataPath, excludeSystems, includeSystems);
                // The header has 12 columns. Each row gives the tag, the system, the evaluator's CSV
                // line and alpha, so the CSV line has to fill the nine columns in between.
                outputWriter.println("Method;System;% Top 1;% Top 5;% Top 10;MRR;MAP;Average Precision;Average Recall;F1;Amount of Queries;Alpha");

                for (String systemName : systemNames) {
                    // Systems without bug reports are skipped with a message instead of failing
                    // the run, and no index is built for them.
                    if (!Files.exists(dataPath.resolve(Paths.get(systemName, "bug-reports.json")))) {
                        System.err.println("Bug reports for \"" + systemName + "\" not found in data folder");
                    } else {
                        RetrievalEvaluator[] evaluators = createRetrievalEvaluators(dataPath, indexPath, alpha, systemName, outFolder);

                        for (RetrievalEvaluator evaluator : evaluators) {
                            EvaluationResult evaluationResult = evaluator.evaluate();

                            // A null result writes no row, so a system can end up with fewer rows
                            // than evaluators.
                            if (evaluationResult != null) {
                                outputWriter.println(String.join(";", Arrays.asList(evaluator.getLogTag(),
                                                                                    systemName,
                                                                                    evaluationResult.getCSVLine(),
                                                                                    String.valueOf(alpha))));
                            }
                        }
                    }
                }
            }
        }


        @Override
        protected ArgumentParser createArgumentParser() {
            ArgumentParser parser = super.createArgumentParser();
            parser.addArgument("-d", "--data-folder").help("The folder where the data for the analysis is located").setDefault("data" +
                    "/BL-BRT");
            parser.addArgument("-i", "--index-folder").help("Folder where the index will be located. It will be created if" +
                    " it doesn't exist").setDefault("index");
            // Float.class makes argparse4j convert the value so that getFloat in evaluate works;
            // the default 0.30f matches the help text.
            parser.addArgument("-a", "--alpha").help("Combination factor for the two kinds of scores used by the tool, " +
                    "the default is 0.3").type(Float.class).setDefault(0.30f);
            parser.addArgument("-o", "--output-file").help("File to which the results of the analysis will be output").setDefault
                    ("buglocator-evaluation.csv");
            // nargs("+") demands at least one value when the flag is given; without the flag and
            // with no default, getList yields null, a case getSystemNames handles.
            parser.addArgument("-e", "--exclude").help("List of systems to exclude from analysis, simple contains matching is " +
                    "used: eclipse will match *eclipse*").nargs("+");
            parser.addArgument("-I", "--include").help("List of systems to include in the analysis, excluding all others. " +
                    "Exclude option is ignored if this one is provided").nargs("+");
            return parser;
        }
    }

    /**
     * Wrapper for the source code index as well as the bug reports index, with some utility methods.
     */
    public static class Index {
        private String systemName;
        private Path dataPath;
        private Path indexPath;
        /**
         * Both index paths, the stats and the package tree stay null until buildIfNotPresent runs,
         * so the getters are only meaningful after it.
         */
        private Path sourceCodeIndexPath;
        private Path bugReportsIndexPath;
        private IndexStats indexStats;
        private PackageTree packageTree;

        private Gson gson;

        public Index(String systemName, Path dataPath, Path indexPath) {
            this.systemName = systemName;
            this.dataPath = dataPath;
            this.indexPath = indexPath;
            // LOWER_CASE_WITH_UNDERSCORES lets the camelCase fields of IndexStats and PackageTree
            // be read from snake_case JSON keys, so a field named docCount would map to doc_count.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            this.gson = gsonBuilder.create();
        }


        /**
         * Builds only when the destination folder is absent; an existing folder, even an empty or
         * partly written one, is reused as it is, so deleting the folder forces a rebuild.
         */
        private void buildIndex(String systemName,
                                Path dataFilePath,
                                Path destinationPath,
                                IndexBuilder indexBuilder) throws IOException {
            if (!Files.exists(destinationPath)) {
                System.out.println(String.format("Building index for system %s", systemName));
                FileUtils.forceMkdir(destinationPath.toFile());
                indexBuilder.buildIndex(dataFilePath, destinationPath);
            }
        }

        private IndexStats loadIndexStats(String systemName, Path indexPath) throws IOException {
            // Uses the same source-code/<system> folder as buildIfNotPresent; the indexPath
            // parameter here is the root index folder, not the system's own index folder.
            return gson.fromJson(FileUtils.readFileToString(indexPath.resolve(Paths.get("source-code",
                    systemName, "stats.json")).toFile()), IndexStats.class);
        }

        /**
         * The source code index is built first because the bug report builder receives its path.
         * stats.json and package_tree.json are then read from the source code index folder, so
         * they must exist there even when both indexes were already present; readFileToString
         * throws an IOException if either is missing.
         */
        public Index buildIfNotPresent() throws IOException {
            sourceCodeIndexPath = indexPath.resolve(Paths.get("source-code", systemName));
            Path sourceCodePath = dataPath.resolve(Paths.get(systemName, "source-code.json"));
            buildIndex(systemName, sourceCodePath, sourceCodeIndexPath, new SourceCodeIndexBuilder());

            bugReportsIndexPath = indexPath.resolve(Paths.get("bug-reports", systemName));
            Path bugReportsPath = dataPath.resolve(Paths.get(systemName, "bug-reports.json"));
            buildIndex(systemName, bugReportsPath, bugReportsIndexPath, new BugReportIndexBuilder(sourceCodeIndexPath));
            indexStats = loadIndexStats(systemName, indexPath);
            packageTree = gson.fromJson(FileUtils.readFileToString(indexPath.resolve(Paths.get("source-code",
                    systemName, "package_tree.json")).toFile()), PackageTree.class);
            return this;
        }

        public Path getSourceCodeIndexPath() {
            return sourceCodeIndexPath;
        }

        public Path getBugReportsIndexPath() {
            return bugReportsIndexPath;
        }

        public IndexStats getIndexStats() {
            return indexStats;
        }

        public PackageTree getPackageTree() {
            return packageTree;
        }
    }
}
