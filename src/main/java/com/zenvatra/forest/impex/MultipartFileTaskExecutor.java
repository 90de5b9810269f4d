/*
 * Spring component whose superclass is built with "import.local"; createTask turns each uploaded
 * file into a MultipartFileImportRunnableTask.
 */
package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class MultipartFileTaskExecutor extends ImportTasksExecutor<MultipartFile> {

  public MultipartFileTaskExecutor() {
    super("import.local");
  }

  @Override
  protected ImportRunnableTask createTask(
      SemanticRepository repo,
      boolean isLocal,
      MultipartFile importFile, String taskName, RDFFormat fileFormat, ImportSettings settings) {
    // taskName becomes the task's entry name, and every task gets the same inherited statusService
    // and tasks references.
    return new MultipartFileImportRunnableTask(repo,
        isLocal,
        importFile,
        taskName,
        fileFormat,
        settings,
        statusService,
        tasks);
  }
}
