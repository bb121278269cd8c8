/*
 * Holds one issue's key, creation date, description and summary. Infos compare by key, so a set or
 * map keeps one info per issue, while the static comparator sorts infos by creation date.
 */
package edu.zalvador.cs.severe.ir4se.processor.entity;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

/**
 * One row of the queries-info file: the issue key, its creation date and texts. Two infos are
 * equal when their keys are.
 */
public class QueryInfo {

    /**
     * Oldest first.
     */
    public static Comparator<QueryInfo> createdDateComparator = Comparator.comparing(QueryInfo::getCreated);

    /**
     * Set only by the constructor, and no setter changes it. It is the one field that equality and
     * hashing use.
     */
    private String key;
    private Date created;
    private String description;
    private String summary;

    public QueryInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null until setCreated is called. The comparator compares dates directly, so sorting a list
     * that holds an info with a null date throws.
     */
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QueryInfo && Objects.equals(key, ((QueryInfo) obj).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
