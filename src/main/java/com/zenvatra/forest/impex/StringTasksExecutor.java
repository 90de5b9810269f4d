/*
 * Turns a text sent in the request into an import task that names its entry after the task name
 * and passes the text through a reader to the importer, with the base URI from the settings and
 * the task's contexts.
 */
package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import java.io.StringReader;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.stereotype.Component;

/**
 * Imports texts given in the request. Shares its entries with the uploaded files and URLs.
 */
@Component
public class StringTasksExecutor extends ImportTasksExecutor<String> {

    public StringTasksExecutor() {
        // The URL and uploaded-file executors pass the same store name, so all three share one set
        // of stored entries.
        super("import.local");
    }

    @Override
    protected ImportRunnableTask createTask(SemanticRepository repo, boolean isLocal, String text, String taskName,
        RDFFormat fileFormat, ImportSettings settings) {
        return new ImportRunnableTask(repo, isLocal, fileFormat, settings, statusService, tasks) {
            @Override
            protected String getEntryName() {
                return taskName;
            }

            @Override
            protected void load(ParallelAwareImporter importer) throws Exception {
                importer.add(new StringReader(text), settings.getBaseURI(), fileFormat, getContexts());
            }
        };
    }
}
