/*
 * Holds a Bugzilla report's single-valued type, version, component and sub-component, and on
 * conversion pushes them into the inherited BugReport fields, wrapping each non-null value in a
 * one-element list.
 */
package edu.elnotor.seers.entity;

import java.util.Collections;
import java.util.List;

// TODO: Reconsider how to do this cos this is terrible code
public class BugzillaBugReport extends BugReport {
    private String duplicateID;
    private String type;
    private String version;
    private String component;
    private String subComponent;

    public BugzillaBugReport(String key, String title, String description) {
        super(key, title, description);
    }

    /**
     * Mutates and returns this same instance rather than a new report; a null field becomes a null
     * list, not an empty one.
     */
    public BugReport toBugReport() {
        setBugType(this.type);
        setVersions(convertToListOrNull(this.version));
        setComponents(convertToListOrNull(this.component));
        setSubComponents(convertToListOrNull(this.subComponent));

        return this;
    }

    private <T> List<T> convertToListOrNull(T object) {
        return object == null ? null : Collections.singletonList(object);
    }

    public String getDuplicateID() {
        return duplicateID;
    }
}
