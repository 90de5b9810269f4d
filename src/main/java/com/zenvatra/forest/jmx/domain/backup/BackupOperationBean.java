/*
 * Reads each value from the given status once, at construction, into final fields, so reassigning
 * the status's values afterwards does not change the bean. The getters only return what was
 * captured.
 */
package com.zenvatra.forest.jmx.domain.backup;

import com.zenvatra.forest.recovery.BackupOperationStatus;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.util.Set;

/**
 * The running backup or restore as the backup monitor shows it.
 */
public class BackupOperationBean {
    private final BackupOperationStatus.BackupOperationInProgress operation;
    private final String username;
    private final long runningSince;
    private final SnapshotOptions snapshotOptions;
    private final Set<String> affectedRepositories;
    private final String nodePerformingClusterBackup;

    public BackupOperationBean(BackupOperationStatus status, Set<String> affectedRepositories) {
        this.operation = status.getOperation();
        this.username = status.getUsername();
        this.runningSince = status.getRunningSince();
        this.snapshotOptions = status.getSnapshotOptions();
        // Kept as the same reference, so later changes the caller makes to this set show through
        // getAffectedRepositories.
        this.affectedRepositories = affectedRepositories;
        this.nodePerformingClusterBackup = status.getAdditionalClusterNodeBackUpInfo();
    }

    public BackupOperationStatus.BackupOperationInProgress getOperation() {
        return operation;
    }

    public String getUsername() {
        return username;
    }

    public long getRunningSince() {
        return runningSince;
    }

    public SnapshotOptions getSnapshotOptions() {
        return snapshotOptions;
    }

    public Set<String> getAffectedRepositories() {
        return affectedRepositories;
    }

    public String getNodePerformingClusterBackup() {
        return nodePerformingClusterBackup;
    }
}
