package com.zenvatra.forest.graphexplore.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.graphexplore.model.config.VisualGraphConfig;
import com.zenvatra.forest.persistence.PersistedConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The stored visual graph configs, kept in the workbench settings under ids this service assigns,
 * and the two built-in samples (graph-explore-queries/samples/*.json), which are not stored.
 */
@Service
public class VisualGraphConfigService {
    private static final String PROPERTY = "graphConfigs";

    private final PersistedConfig persistedConfig;

    public VisualGraphConfigService(PersistedConfig persistedConfig) {
        this.persistedConfig = persistedConfig;
    }

    private Map<String, VisualGraphConfig> configs() {
        return persistedConfig.getMap(PROPERTY, VisualGraphConfig.class);
    }

    /**
     * @return the stored config, or null for an id that is not stored
     */
    public VisualGraphConfig getVisualGraphConfig(String id) {
        return configs().get(id);
    }

    public List<VisualGraphConfig> getAllConfigs() {
        return new ArrayList<>(configs().values());
    }

    /**
     * Stores the config under a new id, set on it.
     *
     * @throws IllegalArgumentException when the name is blank or taken, or the start IRI is not an IRI
     */
    public synchronized void createVisualGraphConfig(VisualGraphConfig config) {
        Map<String, VisualGraphConfig> configs = configs();
        if (StringUtils.isBlank(config.getName())) {
            throw new IllegalArgumentException("The graph config needs a name.");
        }
        if (configs.values().stream().anyMatch(stored -> config.getName().equals(stored.getName()))) {
            throw new IllegalArgumentException("Graph config with that name already exists.");
        }
        config.getStartIRI();
        config.setId(UUID.randomUUID().toString());
        configs.put(config.getId(), config);
        persistedConfig.saveMap(PROPERTY, configs, VisualGraphConfig.class);
    }

    public synchronized void updateVisualGraphConfig(VisualGraphConfig config) {
        Map<String, VisualGraphConfig> configs = configs();
        if (configs.replace(config.getId(), config) == null) {
            throw new GraphDBWorkbenchException("No graph config with id " + config.getId());
        }
        persistedConfig.saveMap(PROPERTY, configs, VisualGraphConfig.class);
    }

    public synchronized void deleteConfig(String id) {
        Map<String, VisualGraphConfig> configs = configs();
        if (configs.remove(id) != null) {
            persistedConfig.saveMap(PROPERTY, configs, VisualGraphConfig.class);
        }
    }

    public VisualGraphConfig getBareMinimumConfig() {
        return sample("bare-minimum");
    }

    public VisualGraphConfig getAdvancedConfig() {
        return sample("advanced");
    }

    private static VisualGraphConfig sample(String name) {
        try (InputStream in = VisualGraphConfigService.class.getResourceAsStream("/graph-explore-queries/samples/" + name + ".json")) {
            return new ObjectMapper().readValue(in, VisualGraphConfig.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
