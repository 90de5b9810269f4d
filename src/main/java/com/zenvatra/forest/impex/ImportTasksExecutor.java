package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.persistence.PersistedConfig;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Starts, interrupts and records the imports of one kind of source.
 *
 * @param <T> the source: a file, a text, a URL
 */
public abstract class ImportTasksExecutor<T> {
    /**
     * The running tasks by repository and entry name.
     */
    protected final Map<String, HashMap<String, ImportRunnableTask>> tasks = new HashMap<>();
    protected ImportStatusService statusService;
    private final String statusStore;

    @Autowired
    private PersistedConfig persistedConfig;
    @Autowired
    private ExecutorProvider executorProvider;

    /**
     * @param statusStore the name of the store of the entries; executors with the same name share them
     */
    protected ImportTasksExecutor(String statusStore) {
        this.statusStore = statusStore;
    }

    @PostConstruct
    void createStatusService() {
        statusService = new ImportStatusService(persistedConfig, statusStore);
    }

    protected abstract ImportRunnableTask createTask(SemanticRepository repo, boolean isLocal, T importFile,
        String taskName, RDFFormat fileFormat, ImportSettings settings);

    public ImportStatusService getStatusService() {
        return statusService;
    }

    /**
     * Records the entry as pending and starts its import, unless one of the same name is running.
     */
    public ResponseEntity<String> submitTask(SemanticRepository repo, boolean isLocal, T importFile, String taskName,
        RDFFormat fileFormat, ImportSettings settings) {
        String repositoryId = repo.getRepositoryID();
        ImportRunnableTask task;
        synchronized (tasks) {
            HashMap<String, ImportRunnableTask> running = tasks.computeIfAbsent(repositoryId, id -> new HashMap<>());
            if (running.containsKey(taskName)) {
                return new ResponseEntity<>("Import of " + taskName + " is already running", HttpStatus.BAD_REQUEST);
            }
            settings.setStatus(ImportSettings.Status.PENDING);
            settings.setMessage("");
            statusService.save(repositoryId, settings);
            task = createTask(repo, isLocal, importFile, taskName, fileFormat, settings);
            running.put(taskName, task);
        }
        executorProvider.submit(repositoryId, task);
        return new ResponseEntity<>("Import of " + taskName + " started", HttpStatus.ACCEPTED);
    }

    public ResponseEntity<String> interruptTask(String repositoryId, String name) {
        ImportRunnableTask task;
        synchronized (tasks) {
            task = tasks.getOrDefault(repositoryId, new HashMap<>()).get(name);
        }
        if (task == null) {
            return new ResponseEntity<>("Import of " + name + " is not running", HttpStatus.NOT_FOUND);
        }
        task.interrupt();
        return ResponseEntity.ok("Interrupting import of " + name);
    }

    public void removeEntry(String repositoryId, String name) throws IOException {
        statusService.remove(repositoryId, name);
    }

    /**
     * Sets the entry back to not imported, keeping its settings.
     */
    public void resetStatus(String repositoryId, String name, String importDirectory) throws IOException {
        ImportSettings settings = statusService.getImportInfo(repositoryId, name);
        settings.setStatus(ImportSettings.Status.NONE);
        settings.setMessage("");
        settings.setAddedRemovedStatements(null);
        statusService.save(repositoryId, settings);
    }
}
