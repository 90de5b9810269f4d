/*
 * Measures the data, work and logs directories named by the configuration: each calculate method
 * stores the bytes inside one directory and the usable bytes on the disk it sits on. The calls are
 * independent and each reads the file system again; fields not yet calculated stay zero.
 */
package com.zenvatra.forest.jmx.domain.infrastructure;

import com.zenvatra.graphdb.Config;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Bytes used by the data, work and logs directories and bytes free on the disk each is on.
 */
public class StorageMemory {
    private long dataDirUsed;
    private long dataDirFree;
    private long workDirUsed;
    private long workDirFree;
    private long logsDirUsed;
    private long logsDirFree;

    public void calculateDataDirMemory() {
        dataDirUsed = used(Config.getDataDirectory());
        dataDirFree = free(Config.getDataDirectory());
    }

    public void calculateWorkDirMemory() {
        workDirUsed = used(Config.getWorkDirectory());
        workDirFree = free(Config.getWorkDirectory());
    }

    public void calculateLogsDirMemory() {
        logsDirUsed = used(Config.getLogsDirectory());
        logsDirFree = free(Config.getLogsDirectory());
    }

    private static long used(String dir) {
        File file = new File(dir);
        // A missing path or a plain file counts as 0 used bytes; otherwise the sizes of all files
        // under the directory are summed.
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : 0;
    }

    /**
     * A directory not made yet is measured on the nearest folder above it that exists.
     */
    private static long free(String dir) {
        File file = new File(dir).getAbsoluteFile();
        // Walks up the absolute path, so a missing /srv/data/repos is measured at /srv/data, or at
        // /srv if that is missing too; the root has no parent, which ends the loop.
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        return file.getUsableSpace();
    }

    public long getDataDirUsed() {
        return dataDirUsed;
    }

    public long getDataDirFree() {
        return dataDirFree;
    }

    public long getWorkDirUsed() {
        return workDirUsed;
    }

    public long getWorkDirFree() {
        return workDirFree;
    }

    public long getLogsDirUsed() {
        return logsDirUsed;
    }

    public long getLogsDirFree() {
        return logsDirFree;
    }
}
