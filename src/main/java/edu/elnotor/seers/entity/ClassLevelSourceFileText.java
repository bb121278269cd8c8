/*
 * Holds one source file's path, package, imported names, per-class texts and the comments lying
 * outside any class. It can merge those texts into one string. ClassText uses the package held
 * here to build fully qualified class names.
 */
package edu.elnotor.seers.entity;

import java.util.List;
import java.util.stream.Collectors;

public class ClassLevelSourceFileText {
    private String path;
    private List<ClassText> classTexts;
    private String packageName;
    private List<String> importFullyQualifiedNames;
    private String externalComments;

    public ClassLevelSourceFileText(String path, List<ClassText> classTexts, String packageName,
                                    List<String> importFullyQualifiedNames, String externalComments) {
        this.path = path;
        this.classTexts = classTexts;
        this.packageName = packageName;
        this.importFullyQualifiedNames = importFullyQualifiedNames;
        this.externalComments = externalComments;
    }

    // ===== Getters =====

    public String getPath() {
        return path;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<ClassText> getClassTexts() {
        return classTexts;
    }

    public List<String> getImportFullyQualifiedNames() {
        return importFullyQualifiedNames;
    }

    public String getExternalComments() {
        return this.externalComments != null ? externalComments : "";
    }

    /**
     * Joins every class text, then the external comments, with single spaces and trims the ends.
     * For example, texts "a" and "b" with null comments give "a b " and then "a b". Inner doubled
     * spaces from empty texts remain, and a null class list throws NullPointerException.
     */
    public String getFullText() {
        String allClassTexts = String.join(" ", this.classTexts.stream().map(ClassText::getText)
                .collect(Collectors.toList()));
        return String.join(" ", allClassTexts, this.getExternalComments()).trim();
    }
}
