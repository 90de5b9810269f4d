package com.zenvatra.forest.graphexplore.model.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * A stored setup of the visual graph: where it starts (a graph query, else an IRI) and its own
 * queries, which replace the built-in ones. The expand query is a CONSTRUCT or DESCRIBE with
 * ?node, the resource query a SELECT with ?node giving ?label, ?comment and ?type, the resource
 * properties query a SELECT with ?node giving ?property and ?value, the predicate label query a
 * SELECT with ?edge giving ?label. A blank query is not run.
 */
public class VisualGraphConfig {
    private String id;
    private String name;
    @JsonProperty("startIRI")
    private String startIRI;
    private String startGraphQuery;
    private String expandQuery;
    private String resourceQuery;
    private String resourcePropertiesQuery;
    private String predicateLabelQuery;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException when the start IRI is not an absolute IRI
     */
    @JsonIgnore
    public IRI getStartIRI() {
        return StringUtils.isBlank(startIRI) ? null : SimpleValueFactory.getInstance().createIRI(startIRI);
    }

    public String getStartGraphQuery() {
        return startGraphQuery;
    }

    public String getExpandQuery() {
        return expandQuery;
    }

    public String getResourceQuery() {
        return resourceQuery;
    }

    public String getResourcePropertiesQuery() {
        return resourcePropertiesQuery;
    }

    public String getPredicateLabelQuery() {
        return predicateLabelQuery;
    }
}
