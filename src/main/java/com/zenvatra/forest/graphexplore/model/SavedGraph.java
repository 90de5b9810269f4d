package com.zenvatra.forest.graphexplore.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A visual graph saved under a unique name; its data is the graph as the client drew it, in any JSON form.
 */
public class SavedGraph {
    private String id;
    private String name;
    private JsonNode data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public JsonNode getData() {
        return data;
    }
}
