package com.zenvatra.forest.recovery;

import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.io.File;

/**
 * A snapshot file to stream to other nodes, the options they apply it with and whether they must
 * answer with their fingerprint after applying it.
 */
public class SnapshotReplicationRequest {

    private final File snapshot;
    private final SnapshotOptions options;
    private boolean requireFingerprint;

    public SnapshotReplicationRequest(File snapshot, SnapshotOptions options) {
        this.snapshot = snapshot;
        this.options = options;
    }

    public File getSnapshot() {
        return snapshot;
    }

    public SnapshotOptions getOptions() {
        return options;
    }

    public boolean isRequireFingerprint() {
        return requireFingerprint;
    }

    public SnapshotReplicationRequest setRequireFingerprint(boolean requireFingerprint) {
        this.requireFingerprint = requireFingerprint;
        return this;
    }
}
