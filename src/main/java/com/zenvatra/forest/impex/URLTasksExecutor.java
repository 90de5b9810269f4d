package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import java.net.URL;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.stereotype.Component;

/**
 * Imports the data at URLs; without a format the answer's content type or the URL gives it.
 * Shares its entries with the uploaded files and texts.
 */
@Component
public class URLTasksExecutor extends ImportTasksExecutor<URL> {

    public URLTasksExecutor() {
        super("import.local");
    }

    @Override
    protected ImportRunnableTask createTask(SemanticRepository repo, boolean isLocal, URL url, String taskName,
        RDFFormat fileFormat, ImportSettings settings) {
        return new ImportRunnableTask(repo, isLocal, fileFormat, settings, statusService, tasks) {
            @Override
            protected String getEntryName() {
                return taskName;
            }

            @Override
            protected void load(ParallelAwareImporter importer) throws Exception {
                importer.add(url, settings.getBaseURI(), fileFormat, getContexts());
            }
        };
    }
}
