package com.zenvatra.forest.impex;

import com.zenvatra.forest.persistence.PersistedConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The import entries of one store, per repository, kept in the workbench's persisted settings so
 * that they survive a restart. Executors with the same store name share the entries.
 */
public class ImportStatusService {
    private final PersistedConfig persistedConfig;
    private final String storeName;

    ImportStatusService(PersistedConfig persistedConfig, String storeName) {
        this.persistedConfig = persistedConfig;
        this.storeName = storeName;
    }

    private Map<String, ImportSettings> entries(String repositoryId) {
        return persistedConfig.getMap(storeName + "." + repositoryId, ImportSettings.class);
    }

    private void update(String repositoryId, Consumer<Map<String, ImportSettings>> change) {
        synchronized (persistedConfig) {
            Map<String, ImportSettings> entries = entries(repositoryId);
            change.accept(entries);
            persistedConfig.saveMap(storeName + "." + repositoryId, entries, ImportSettings.class);
        }
    }

    /**
     * @return the stored entry, else default settings under the name
     */
    public ImportSettings getImportInfo(String repositoryId, String name) {
        ImportSettings settings = entries(repositoryId).get(name);
        if (settings == null) {
            settings = new ImportSettings();
            settings.setName(name);
        }
        return settings;
    }

    public void save(String repositoryId, ImportSettings settings) {
        update(repositoryId, entries -> entries.put(settings.getName(), settings));
    }

    /**
     * Saves the entry of an uploaded file, whose stored file name is in its data.
     */
    public void saveImportFile(String repositoryId, ImportSettings settings) {
        save(repositoryId, settings);
    }

    public void remove(String repositoryId, String name) {
        update(repositoryId, entries -> entries.remove(name));
    }

    /**
     * @return the entries, the last modified first
     */
    public List<ImportSettings> getAllForRepositorySortedByAge(String repositoryId) {
        return entries(repositoryId).values().stream()
            .sorted(Comparator.comparingLong(ImportSettings::getLastModified).reversed()).toList();
    }

    /**
     * The size of the files in a folder, at any depth, and the time the last of them changed.
     */
    public static class DirectoryImportInfo {
        private long size;
        private long lastModifiedTime;

        public void setDirectoryImportInfo(Path directory) throws IOException {
            try (Stream<Path> files = Files.walk(directory)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    size += Files.size(file);
                    lastModifiedTime = Math.max(lastModifiedTime, Files.getLastModifiedTime(file).toMillis());
                }
            }
        }

        public long getSize() {
            return size;
        }

        public long getLastModifiedTime() {
            return lastModifiedTime;
        }
    }
}
