/*
 * Walks the sources subfolder of every system directory under a given root and parses each .java
 * file with JavaSourceTextExtractor, comments included. For each file it appends one JSON line to
 * <output>/<system>/original-source-code.json. processDirectory hands each subdirectory to
 * processSystem, which clears earlier output and then drives a FileVisitor whose visitFile does
 * the parsing and writing. When typeMapping is set, a second JSON-lines file, type-mapping.json,
 * records the type names declared in each file under the same file_path key.
 */
package edu.elnotor.seers.ir4se.extraction;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class TextExtractionMain {

    /**
     * Maps a system name to an absolute root directory and is filled once in the static block.
     */
    private static final Map<String, String> systemRoot = new HashMap<>();

    static {
        systemRoot.put("eclipse.platform.debug-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/eclipse.platform.debug-3.1");
        systemRoot.put("eclipse.platform.ui-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/eclipse.platform.ui-3.1");
        systemRoot.put("jdt.core-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/jdt.core-3.1");
        systemRoot.put("jdt.debug-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/jdt.debug-3.1");
        systemRoot.put("jdt.ui-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/jdt.ui-3.1");
        systemRoot.put("pde.build-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/pde.build-3.1");
        systemRoot.put("pde.ui-3.1", "/home/developer/Source/discourse_query_reform/data/existing_data_sets/buglocator_data/pde.ui-3.1");
    }

    public static void main(String[] args) throws IOException {
        // Exactly one argument, the folder whose subfolders are systems, is accepted; otherwise
        // the process exits with status 1.
        if (args.length != 1) {
            System.err.println("Please provide the path of the directory with the system data");
            System.exit(1);
        }

        // The output root is fixed and not taken from the arguments.
        String outputDirectory = "/tmp/txt";

        processDirectory(args[0], outputDirectory);
    }

    public static void processDirectory(String sourceDirectory, String outputDirectory) throws IOException {
        // Only subdirectories are listed; listFiles returns null when the path is not a readable
        // directory, and then nothing is processed.
        File[] systemDirectories = new File(sourceDirectory).listFiles(File::isDirectory);
        if (systemDirectories == null) {
            return;
        }

        for (File systemDirectory : systemDirectories) {
            // Type mapping is always requested on this path.
            processSystem(outputDirectory, systemDirectory, true);
        }
    }

    public static void processSystem(String outputDirectory, File systemDirectory, boolean typeMapping) throws IOException {
        // A system without a sources subfolder is skipped and produces no output.
        Path startPath = systemDirectory.toPath().resolve("sources");
        if (!Files.exists(startPath)) {
            return;
        }

        String systemName = systemDirectory.getName();
        File outputFile = Paths.get(outputDirectory, systemName, "original-source-code.json").toFile();
        // Every file's line is appended, so a leftover file from an earlier run is deleted first
        // to avoid duplicate lines.
        if (outputFile.exists()) {
            FileUtils.forceDelete(outputFile);
        }

        File typeMappingFile = Paths.get(outputDirectory, systemName, "type-mapping.json").toFile();
        // The type-mapping lines are appended in the same way.
        if (typeMapping && typeMappingFile.exists()) {
            // With typeMapping off, an earlier type-mapping.json is left in place.
            FileUtils.forceDelete(typeMappingFile);
        }

        final Gson gson = new Gson();

        try {
            Files.walkFileTree(startPath, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Analyze Java source code
                    if (file.toString().endsWith(".java")) {
                        // Parse source code and extract its texts
                        String fileNameString = file.getFileName().toString();
                        // Strips the five-character .java suffix, so Foo.java gives Foo.
                        String baseTypeName = fileNameString.substring(0, fileNameString.length() - 5);

                        String sourceString = FileUtils.readFileToString(file.toFile());
                        ASTParser parser = JavaSourceTextExtractor.createASTParser(sourceString);
                        // No progress monitor is passed; the cast holds because createASTParser
                        // sets the parser kind to compilation unit.
                        CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
                        JavaSourceTextExtractor extractor = new JavaSourceTextExtractor(sourceString, true);
                        // The visit fills the extractor's package name, imports, texts and type
                        // names, so the getters below are read only after this call.
                        compilationUnit.accept(extractor);

                        String packageFullyQualifiedName = extractor.getPackageFullyQualifiedName();

                        // Package org.a with Foo.java gives org.a.Foo; with no package declaration
                        // the name stays null and the result is just Foo.
                        String filePackagePath = Optional.ofNullable(packageFullyQualifiedName).map(n -> n + ".").orElse("") + baseTypeName;

                        // All extracted fragments (identifiers, literals and comment texts) are
                        // joined in visit order with single spaces.
                        String sourceText = String.join(" ", extractor.getExtractedTexts());
                        Map<String, Object> json = new HashMap<>();

                        // file_path is written relative to the input directory.
                        String filePath = startPath.relativize(file).toString();
                        // The relative path keeps the platform's separator.
                        json.put("file_path", filePath);
                        json.put("text", sourceText);
                        json.put("package_fully_qualified_name", packageFullyQualifiedName);
                        json.put("import_fully_qualified_names", extractor.getImportFullyQualifiedNames());
                        json.put("file_package_path", filePackagePath);

                        // The output file is reopened in append mode for every source file.
                        FileUtils.write(outputFile, gson.toJson(json) + "\n", true);

                        if (typeMapping) {
                            Map<String, Object> typeMappingJson = new HashMap<>();
                            typeMappingJson.put("file_path", filePath);
                            // Names are dotted nesting paths, so Outer holding Inner yields Outer
                            // and Outer.Inner.
                            typeMappingJson.put("types", extractor.getTypeNames());
                            FileUtils.write(typeMappingFile, gson.toJson(typeMappingJson) + "\n", true);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // Entries that cannot be opened are skipped instead of ending the walk.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An IOException thrown from visitFile ends the walk for this system, and its
            // remaining files are not written, but processDirectory moves on to the next system.
            e.printStackTrace();
        }
    }
}
