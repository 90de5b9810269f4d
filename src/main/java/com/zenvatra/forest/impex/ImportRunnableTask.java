/*
 * Base of one import job: subclasses name the entry and do the load, while run opens an importer,
 * marks the entry IMPORTING, loads, then records the outcome through finish. interrupt may come
 * from another thread before or during run; both share the task's monitor. finish also drops the
 * task from the shared per-repository maps of interruptible tasks and subtasks.
 */
package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * One import: loads its source into the repository and records the outcome in its entry, DONE with
 * the number of statements added or ERROR with the message.
 */
public abstract class ImportRunnableTask implements Runnable {
    private final SemanticRepository repo;
    protected final RDFFormat fileFormat;
    protected final ImportSettings settings;
    private final ImportStatusService importStatusService;
    private final Map<String, HashMap<String, ImportRunnableTask>> tasksToInterrupt;
    private ParallelAwareImporter importer;
    private boolean interrupted;
    private boolean finished;

    protected ImportRunnableTask(SemanticRepository repo, boolean isLocal, RDFFormat fileFormat, ImportSettings settings,
        ImportStatusService importStatusService, Map<String, HashMap<String, ImportRunnableTask>> tasksToInterrupt) {
        this.repo = repo;
        this.fileFormat = fileFormat;
        this.settings = settings;
        this.importStatusService = importStatusService;
        this.tasksToInterrupt = tasksToInterrupt;
    }

    protected abstract String getEntryName();

    protected abstract void load(ParallelAwareImporter importer) throws Exception;

    /**
     * @return the graph of the settings, or none
     */
    protected Resource[] getContexts() {
        return settings.getContextURI() == null ? new Resource[0] : new Resource[]{settings.getContextURI()};
    }

    @Override
    public void run() {
        try (ParallelAwareImporter importer = new ParallelAwareImporter(repo, settings)) {
            // The importer is published under the lock, so a concurrent interrupt either sees it
            // or has set the flag checked here; an interrupt that came before run is applied at
            // once.
            synchronized (this) {
                this.importer = importer;
                if (interrupted) {
                    importer.interrupt();
                }
                settings.setStatus(ImportSettings.Status.IMPORTING);
                importStatusService.save(repo.getRepositoryID(), settings);
            }
            load(importer);
            // Reached only when load returns normally; the count is read before the importer is
            // closed.
            finish(ImportSettings.Status.DONE, "Imported successfully", importer.getNumberOfStatements());
        } catch (Exception e) {
            // A failure in opening the importer or in loading records ERROR with the exception's
            // message, which may be null.
            finish(ImportSettings.Status.ERROR, e.getMessage(), null);
        }
    }

    /**
     * Stops the load at its next statement; its transaction is rolled back.
     */
    public synchronized void interrupt() {
        // Once finish has run, the final status is not overwritten with INTERRUPTING.
        if (finished) {
            return;
        }
        interrupted = true;
        if (importer != null) {
            importer.interrupt();
        }
        settings.setStatus(ImportSettings.Status.INTERRUPTING);
        importStatusService.save(repo.getRepositoryID(), settings);
    }

    private synchronized void finish(ImportSettings.Status status, String message, Long statements) {
        String repositoryId = repo.getRepositoryID();
        finished = true;
        settings.setStatus(status);
        settings.setMessage(message);
        settings.setAddedRemovedStatements(statements);
        importStatusService.save(repositoryId, settings);
        synchronized (tasksToInterrupt) {
            // The repository's map must already exist, since get is dereferenced directly.
            tasksToInterrupt.get(repositoryId).remove(getEntryName());
        }
        synchronized (ImportController.subTasks) {
            // Drops the subtask names under this entry, those starting with its name plus the path
            // separator; entry dir removes dir/a.ttl on Unix.
            ImportController.subTasks.get(repositoryId).removeIf(name -> name.startsWith(getEntryName() + File.separator));
        }
    }
}
