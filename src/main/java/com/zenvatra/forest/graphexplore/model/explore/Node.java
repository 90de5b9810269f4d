/*
 * Holds one graph resource, keyed by a value fixed at construction, with a settable label and
 * comment.
 */
package com.zenvatra.forest.graphexplore.model.explore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Value;

/**
 * A resource of the visual graph: its label, comment and types.
 */
public class Node {
    private final Value iri;
    private String label;
    private String comment;
    /**
     * Never replaced; callers add types through the live list the getter returns, so it may hold
     * duplicates.
     */
    private final List<Value> types = new ArrayList<>();

    public Node(Value iri) {
        this.iri = iri;
    }

    public Value getIri() {
        return iri;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<Value> getTypes() {
        return types;
    }
}
