package edu.zalvador.cs.severe.ir4se.processor.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A query (bug report) with its text and extra attributes, such as its issue key under
 * "ISSUE_ID". Two queries are equal when their ids are, so a query read from one file finds its
 * entry in maps read from another.
 */
public class Query {

    private Integer queryId;
    private String txt;
    private Map<String, Object> info = new LinkedHashMap<>();

    public Query() {
    }

    public Query(Integer queryId) {
        this.queryId = queryId;
    }

    public Query(Integer queryId, String txt) {
        this.queryId = queryId;
        this.txt = txt;
    }

    public Integer getQueryId() {
        return queryId;
    }

    public void setQueryId(Integer queryId) {
        this.queryId = queryId;
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public void addInfoAttribute(String key, Object value) {
        info.put(key, value);
    }

    /**
     * Returns null when the attribute is absent.
     */
    public Object getInfoAttribute(String key) {
        return info.get(key);
    }

    /**
     * Copies all the attributes of the other query into this one's.
     */
    public void copyInfo(Query other) {
        info.putAll(other.info);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Query && Objects.equals(queryId, ((Query) obj).queryId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(queryId);
    }

    @Override
    public String toString() {
        return "Query [queryId=" + queryId + ", issue=" + info.get("ISSUE_ID") + "]";
    }
}
