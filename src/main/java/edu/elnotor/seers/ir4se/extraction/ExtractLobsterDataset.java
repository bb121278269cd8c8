/*
 * Command-line tool that reads a list of system root paths, walks every .java file under each root
 * and writes one JSON line per file to <output>/<system>/original-source-code.json. For each file,
 * the path relative to the system root (with forward slashes) and the file contents go to
 * ClassLevelExtractor.extractSourceTexts, and Gson serializes the result. Files under a system's
 * configured ignored folders are skipped. A file that cannot be read or written is logged and
 * passed over while the walk goes on.
 */
package edu.elnotor.seers.ir4se.extraction;

import com.google.gson.Gson;

import edu.elnotor.seers.entity.ClassLevelSourceFileText;
import edu.elnotor.seers.ir4se.extraction.classlevel.ClassLevelExtractor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.io.FileUtils;

public class ExtractLobsterDataset {

    private static final Set<String> USE_FULL_PATH = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "bookkeeper-4.1.0", "derby-10.9.1.0", "mahout-0.8", "openjpa-2.2.0", "pig-0.11.1", "pig-0.8.0",
            "solr-4.4.0", "tika-1.3", "zookeeper-3.4.5")
    ));

    /**
     * Maps a system name to the relative folder prefixes whose .java files are left out; systems
     * without an entry keep every file.
     */
    private static final Map<String, List<String>> IGNORED_FOLDERS = new HashMap<>();

    static {
        IGNORED_FOLDERS.put("pig-0.11.1", Collections.singletonList("src-gen"));
        IGNORED_FOLDERS.put("solr-4.4.0", Collections.singletonList("lucene"));
        IGNORED_FOLDERS.put("zookeeper-3.4.5", Arrays.asList("contrib", "recipes"));
    }

    public static void main(String[] args) throws IOException {
        ArgumentParser argumentParser = ArgumentParsers.newArgumentParser("Class-level Java source text extractor");
        // Output root; each system gets its own subfolder named after the last component of its
        // path.
        argumentParser.addArgument("-o")
                .help("The output folder for the extraction")
                .setDefault("/tmp/src-text");
        // Input file holding one system root path per line.
        argumentParser.addArgument("-i")
                .help("File with paths of systems")
                .setDefault("configs/systems");

        Namespace arguments = null;
        try {
            arguments = argumentParser.parseArgs(args);
        } catch (ArgumentParserException e) {
            System.err.println(e.getMessage());
            // A parsing failure prints the message and stops the process with status 1 before any
            // output is written.
            System.exit(1);
        }

        Gson gson = new Gson();

        // Each line is taken as a path, and the system name is its last component, e.g.
        // /data/tika-1.3 gives tika-1.3.
        List<String> systemPaths = FileUtils.readLines(Paths.get(arguments.getString("i")).toFile());
        for (String systemPathString : systemPaths) {
            Path systemPath = Paths.get(systemPathString);
            String systemName = systemPath.getFileName().toString();
            System.out.println("Processing " + systemName);

            Path destPath = Paths.get(arguments.getString("o"), systemName);
            FileUtils.forceMkdir(destPath.toFile());

            List<String> ignoredFolders = IGNORED_FOLDERS.getOrDefault(systemName, Collections.emptyList());

            // A new FileWriter truncates any earlier output, so each run rewrites the file; the
            // walk stream is closed here too, releasing its directory handles.
            try(
                    FileWriter fileWriter = new FileWriter(destPath.resolve("original-source-code.json").toFile());
                    Stream<Path> paths = Files.walk(systemPath)
            ) {
                paths.forEach(path -> {
                    // Files.walk also yields directories and other files; only names ending in
                    // .java go on.
                    if (!path.toString().endsWith(".java")) {
                        return;
                    }

                    // Check current file against ignored folders
                    for (String ignoredFolder : ignoredFolders) {
                        // This is a plain prefix test on the relative path: with root
                        // /s/zookeeper-3.4.5, /s/zookeeper-3.4.5/contrib/A.java relativizes to
                        // contrib/A.java and is skipped.
                        if (systemPath.relativize(path).toString().startsWith(ignoredFolder)) {
                            System.out.println("Ignoring file: " + path.toString());
                            return;
                        }
                    }

                    String fileContents;
                    try {
                        fileContents = FileUtils.readFileToString(path.toFile());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // Unreadable files are logged and left out of the output, and the walk
                        // continues.
                        return;
                    }

                    Path relativeFilePath = systemPath.relativize(path);
                    // Convert path to unix format, in case extraction was made in Windows
                    String filePathString = relativeFilePath.toString().replace(File.separator, "/");
                    ClassLevelSourceFileText fileText = ClassLevelExtractor.extractSourceTexts(filePathString,
                            fileContents);

                    try {
                        fileWriter.write(gson.toJson(fileText) + "\n");
                    } catch (IOException e1) {
                        // A failed write is only logged, so the output can lack lines without the
                        // run failing.
                        e1.printStackTrace();
                    }
                });
            }

            // A blank line separates the console output of consecutive systems.
            System.out.println();
        }
    }
}
