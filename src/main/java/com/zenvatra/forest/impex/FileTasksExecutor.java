package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import java.io.File;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Imports the server files: files and folders under the import directory, each folder with every
 * RDF file in it. Primary among the file executors, since the uploaded files' one extends it.
 */
@Primary
@Component
public class FileTasksExecutor extends ImportTasksExecutor<File> {

    public FileTasksExecutor() {
        this("import.server");
    }

    protected FileTasksExecutor(String statusStore) {
        super(statusStore);
    }

    @Override
    protected ImportRunnableTask createTask(SemanticRepository repo, boolean isLocal, File importFile, String taskName,
        RDFFormat fileFormat, ImportSettings settings) {
        return new ImportRunnableTask(repo, isLocal, fileFormat, settings, statusService, tasks) {
            @Override
            protected String getEntryName() {
                return taskName;
            }

            @Override
            protected void load(ParallelAwareImporter importer) throws Exception {
                importer.add(importFile, settings.getBaseURI(), fileFormat, getContexts());
            }
        };
    }
}
