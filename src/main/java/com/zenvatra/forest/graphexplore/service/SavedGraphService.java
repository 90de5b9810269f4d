/*
 * Keeps saved graphs as one map in the persisted config under savedGraphs. Every call reads the
 * map afresh; the writing methods are synchronized so their read-change-save steps within this
 * service do not interleave, and each writes the whole map back.
 */
package com.zenvatra.forest.graphexplore.service;

import com.zenvatra.forest.graphexplore.model.SavedGraph;
import com.zenvatra.forest.persistence.PersistedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * The saved visual graphs, kept in the workbench settings under ids this service assigns.
 */
@Service
public class SavedGraphService {
    private static final String PROPERTY = "savedGraphs";

    private final PersistedConfig persistedConfig;

    public SavedGraphService(PersistedConfig persistedConfig) {
        this.persistedConfig = persistedConfig;
    }

    private Map<String, SavedGraph> graphs() {
        return persistedConfig.getMap(PROPERTY, SavedGraph.class);
    }

    public List<SavedGraph> getSavedGraphs() {
        return new ArrayList<>(graphs().values());
    }

    public SavedGraph getSavedGraph(String id) {
        return graphs().get(id);
    }

    public SavedGraph getSavedGraphByName(String name) {
        // A linear scan that returns null when nothing matches; with repeated names, the map's
        // iteration order decides which graph comes first.
        return graphs().values().stream().filter(graph -> Objects.equals(graph.getName(), name)).findFirst().orElse(null);
    }

    public synchronized SavedGraph createSavedGraph(SavedGraph savedGraph) {
        // Any id the caller set is overwritten with a random UUID, so creating never replaces a
        // stored graph.
        savedGraph.setId(UUID.randomUUID().toString());
        Map<String, SavedGraph> graphs = graphs();
        graphs.put(savedGraph.getId(), savedGraph);
        persistedConfig.saveMap(PROPERTY, graphs, SavedGraph.class);
        return savedGraph;
    }

    /**
     * Replaces the saved graph of the same id; an unknown id changes nothing.
     */
    public synchronized void editSavedGraph(SavedGraph savedGraph) {
        Map<String, SavedGraph> graphs = graphs();
        // replace writes only keys already present, so a graph must be created before it can be
        // edited.
        if (graphs.replace(savedGraph.getId(), savedGraph) != null) {
            persistedConfig.saveMap(PROPERTY, graphs, SavedGraph.class);
        }
    }

    public synchronized void deleteSavedGraph(String id) {
        Map<String, SavedGraph> graphs = graphs();
        // Saves only when something was removed.
        if (graphs.remove(id) != null) {
            persistedConfig.saveMap(PROPERTY, graphs, SavedGraph.class);
        }
    }
}
