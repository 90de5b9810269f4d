package com.zenvatra.forest.impex;

/**
 * The body of a server file import: the names of files and folders under the import directory,
 * and the settings for all of them; without settings each name keeps its stored ones.
 */
public class ServerImportBody {
    private String[] fileNames = new String[0];
    private ImportSettings importSettings;

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public ImportSettings getImportSettings() {
        return importSettings;
    }

    public void setImportSettings(ImportSettings importSettings) {
        this.importSettings = importSettings;
    }
}
