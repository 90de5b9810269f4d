package com.zenvatra.forest.recovery;

import java.util.List;

/**
 * The parameters of a cloud restore request: the bucket URI of the backup, the repositories to
 * restore (null for all in the backup), whether its system data is restored and whether every
 * existing repository is removed first.
 */
public class CloudRestoreOptions {

    private String bucketUri;
    private List<String> repositories;
    private boolean withSystemData;
    private boolean cleanDataDir;

    public String getBucketUri() {
        return bucketUri;
    }

    public void setBucketUri(String bucketUri) {
        this.bucketUri = bucketUri;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

    public boolean isWithSystemData() {
        return withSystemData;
    }

    public void setWithSystemData(boolean withSystemData) {
        this.withSystemData = withSystemData;
    }

    public boolean isCleanDataDir() {
        return cleanDataDir;
    }

    public void setCleanDataDir(boolean cleanDataDir) {
        this.cleanDataDir = cleanDataDir;
    }
}
