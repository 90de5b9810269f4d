/*
 * Runs the import of one uploaded multipart file. The superclass receives the repository, format,
 * settings, status service and shared map of interruptible tasks, while this class supplies the
 * entry name and streams the upload into the importer that load is given.
 */
package com.zenvatra.forest.impex;

import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.springframework.web.multipart.MultipartFile;

public class MultipartFileImportRunnableTask extends ImportRunnableTask {
  private final MultipartFile multipartFile;
  private final String fileName;

  protected MultipartFileImportRunnableTask(
      SemanticRepository repo,
      boolean isLocal,
      MultipartFile importFile,
      String fileName,
      RDFFormat fileFormat,
      ImportSettings settings,
      ImportStatusService importStatusService,
      Map<String, HashMap<String, ImportRunnableTask>> tasksToInterrupt) {
    super(repo,isLocal, fileFormat, settings, importStatusService, tasksToInterrupt);
    this.multipartFile = importFile;
    this.fileName = fileName;
  }

  @Override
  protected String getEntryName() {
    // The name comes from the constructor argument, not from the upload itself.
    return fileName;
  }

  @Override
  protected void load(ParallelAwareImporter importer) throws Exception {
    // A new stream is opened on each load call, and try-with-resources closes it whether add
    // returns or throws.
    try (InputStream stream = multipartFile.getInputStream()) {
      // A non-null context URI picks the add overload that puts the data into that context;
      // otherwise add is called with no context.
      if(settings.getContextURI() != null) {
        importer.add(stream, settings.getBaseURI(), fileFormat, settings.getContextURI());
      } else {
        importer.add(stream, settings.getBaseURI(), fileFormat);
      }
    }
  }
}
