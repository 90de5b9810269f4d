/*
 * Holds a graph query and its display options as a mutable bean; field initializers supply the
 * defaults, so an unset value keeps includeInferred true, linksLimit 100 and sameAsState false.
 */
package com.zenvatra.forest.graphexplore.model.config;

import java.util.List;

/**
 * A graph query with the options of GET /graph, and the same defaults.
 */
public class VisualQuery {
    private String query;
    private boolean includeInferred = true;
    /**
     * Null until set; no language check happens here.
     */
    private List<String> languages;
    /**
     * No bounds check here; any int set is kept as is.
     */
    private int linksLimit = 100;
    private boolean sameAsState;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean getIncludeInferred() {
        return includeInferred;
    }

    public void setIncludeInferred(boolean includeInferred) {
        this.includeInferred = includeInferred;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }

    public int getLinksLimit() {
        return linksLimit;
    }

    public void setLinksLimit(int linksLimit) {
        this.linksLimit = linksLimit;
    }

    public boolean getSameAsState() {
        return sameAsState;
    }

    public void setSameAsState(boolean sameAsState) {
        this.sameAsState = sameAsState;
    }
}
