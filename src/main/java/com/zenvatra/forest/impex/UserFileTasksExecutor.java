package com.zenvatra.forest.impex;

import com.zenvatra.graphdb.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Imports the uploaded files, kept under the work directory by a name of their own. Shares its
 * entries with the text and URL imports.
 */
@Component
public class UserFileTasksExecutor extends FileTasksExecutor {

    public UserFileTasksExecutor() {
        super("import.local");
    }

    public void createUplodadeFilesDirectory() throws IOException {
        Files.createDirectories(getPathForFilename(""));
    }

    public Path getPathForFilename(String filename) {
        return Paths.get(Config.getWorkDirectory(), "workbench", "uploaded-files", filename);
    }

    public String createFilename() {
        return UUID.randomUUID().toString();
    }

    /**
     * Deletes the stored file of an uploaded file's entry too.
     */
    @Override
    public void removeEntry(String repositoryId, String name) throws IOException {
        ImportSettings settings = statusService.getImportInfo(repositoryId, name);
        if ("file".equals(settings.getType()) && settings.getData() != null) {
            Files.deleteIfExists(getPathForFilename(settings.getData()));
        }
        super.removeEntry(repositoryId, name);
    }
}
