package com.zenvatra.forest.recovery;

import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.util.Set;

/**
 * The backup or restore that holds the recovery lock: what it does, with which options, since when,
 * for whom and on which repositories.
 */
public class BackupOperationStatus {

    public enum BackupOperationInProgress {
        CREATE_BACKUP_IN_PROGRESS,
        RESTORE_BACKUP_IN_PROGRESS,
        CREATE_CLOUD_BACKUP_IN_PROGRESS,
        RESTORE_CLOUD_BACKUP_IN_PROGRESS
    }

    private final BackupOperationInProgress operation;
    private final SnapshotOptions snapshotOptions;
    private final long runningSince;
    private final String username;
    private final Set<String> affectedRepositories;
    /**
     * In a cluster, the address of the node that takes the backup.
     */
    private volatile String additionalClusterNodeBackUpInfo;

    public BackupOperationStatus(BackupOperationInProgress operation, SnapshotOptions snapshotOptions,
            long runningSince, String username, Set<String> affectedRepositories) {
        this.operation = operation;
        this.snapshotOptions = snapshotOptions;
        this.runningSince = runningSince;
        this.username = username;
        this.affectedRepositories = affectedRepositories;
    }

    public BackupOperationInProgress getOperation() {
        return operation;
    }

    public SnapshotOptions getSnapshotOptions() {
        return snapshotOptions;
    }

    public long getRunningSince() {
        return runningSince;
    }

    public String getUsername() {
        return username;
    }

    public Set<String> getAffectedRepositories() {
        return affectedRepositories;
    }

    public String getAdditionalClusterNodeBackUpInfo() {
        return additionalClusterNodeBackUpInfo;
    }

    public void setAdditionalClusterNodeBackUpInfo(String additionalClusterNodeBackUpInfo) {
        this.additionalClusterNodeBackUpInfo = additionalClusterNodeBackUpInfo;
    }

    /**
     * The creating operation as a number: 1 a local backup, 2 a cloud backup, 0 none.
     */
    public int getIdCreatingBackupOperation() {
        return operation == BackupOperationInProgress.CREATE_BACKUP_IN_PROGRESS ? 1
                : operation == BackupOperationInProgress.CREATE_CLOUD_BACKUP_IN_PROGRESS ? 2 : 0;
    }

    /**
     * The restoring operation as a number: 1 a local restore, 2 a cloud restore, 0 none.
     */
    public int getIdRestoringBackupOperation() {
        return operation == BackupOperationInProgress.RESTORE_BACKUP_IN_PROGRESS ? 1
                : operation == BackupOperationInProgress.RESTORE_CLOUD_BACKUP_IN_PROGRESS ? 2 : 0;
    }
}
