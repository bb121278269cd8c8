package edu.elnotor.seers.entity;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One bug report, read from a line of bug-reports.json. Title and description hold the
 * preprocessed text and may be null; the original texts are the raw ones. Fixed files are given by
 * their file package path, as in source-code.json.
 */
public class BugReport {
    private String key;
    private String title;
    private String description;
    private String originalTitle;
    private String originalDescription;
    private DateTime creationDate;
    private DateTime resolutionDate;
    private List<String> fixedFiles;
    private String bugType;
    private List<String> versions;
    private List<String> components;
    private List<String> subComponents;

    public BugReport(String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The raw title and description joined by a space; a missing part reads as an empty string.
     */
    public String getOriginalText() {
        return (originalTitle != null ? originalTitle : "") + " "
                + (originalDescription != null ? originalDescription : "");
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public DateTime getResolutionDate() {
        return resolutionDate;
    }

    /**
     * An absent list reads as an empty one.
     */
    public List<String> getFixedFiles() {
        return fixedFiles != null ? fixedFiles : Collections.emptyList();
    }

    public void setBugType(String bugType) {
        this.bugType = bugType;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    public void setSubComponents(List<String> subComponents) {
        this.subComponents = subComponents;
    }
}
