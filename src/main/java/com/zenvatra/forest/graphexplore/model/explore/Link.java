/*
 * Collects, for one source and target pair, the predicates joining them and their labels; both
 * collections exist from construction, grow only through the add methods, and the getters hand out
 * the live collections.
 */
package com.zenvatra.forest.graphexplore.model.explore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;

/**
 * An edge of the visual graph from source to target: the predicates between them, and a display
 * label for each.
 */
public class Link {
    private Value source;
    private Value target;
    /**
     * A LinkedHashSet, so a predicate added twice is kept once, in first-insertion order.
     */
    private final Set<IRI> rawPredicates = new LinkedHashSet<>();
    /**
     * A list, so labels keep insertion order and duplicates; nothing ties its length to the
     * predicate set.
     */
    private final List<String> predicates = new ArrayList<>();

    public Value getSource() {
        return source;
    }

    public void setSource(Value source) {
        this.source = source;
    }

    public Value getTarget() {
        return target;
    }

    public void setTarget(Value target) {
        this.target = target;
    }

    public Set<IRI> getRawPredicates() {
        return rawPredicates;
    }

    public void addRawPredicate(IRI predicate) {
        rawPredicates.add(predicate);
    }

    public List<String> getPredicates() {
        return predicates;
    }

    public void addPredicate(String label) {
        predicates.add(label);
    }
}
