package edu.elnotor.seers.entity;

import java.util.List;

/**
 * Basic record for the text of a single source file.
 *
 * TODO: Add class level text to the JSON output.
 */
public class SourceFileText {
    public static final String FILE_PATH_FIELD_NAME = "path";
    public static final String TEXT_FIELD_NAME = "text";
    public static final String LENGTH_FIELD_NAME = "length";
    public static final String FILE_FIELD_NAME = "file";
    public static final String PACKAGE_PATH_FIELD_NAME = "package";
    public static final String IMPORTS_FIELD_NAME = "imports";
    public static final String CLASS_NAMES_FIELD_NAME = "classes";

    /**
     * Only filePath has a setter. The other fields stay null unless something outside this class's
     * code fills them.
     */
    private String filePath;
    private String text;
    private String packageFullyQualifiedName; // Package of the file itself
    private List<String> importFullyQualifiedNames; // TODO: Add source file imports as well as fully-qualified class names for the current file. Create a new "Source file" index if necessary
    private String filePackagePath;

    public String getFilePath() {
        return filePath;
    }

    public String getText() {
        return text;
    }

    public String getPackageFullyQualifiedName() {
        return packageFullyQualifiedName;
    }

    public List<String> getImportFullyQualifiedNames() {
        return importFullyQualifiedNames;
    }

    public String getFilePackagePath() {
        return filePackagePath;
    }

    @Override
    public String toString() {
        // Shows only the file path under short keys, e.g. SFT{fp='a/B.java'}.
        return "SFT{" +
                "fp='" + filePath + '\'' +
                '}';
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
