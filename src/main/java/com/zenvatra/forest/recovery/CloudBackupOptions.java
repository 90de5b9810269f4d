package com.zenvatra.forest.recovery;

import java.util.List;

/**
 * The parameters of a cloud backup request: the target bucket URI, the repositories to back up
 * (null for all) and whether the system data goes with them.
 */
public class CloudBackupOptions {

    private String bucketUri;
    private List<String> repositories;
    private boolean withSystemData;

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
}
