/*
 * Creates and restores backups of the current GraphDB location, writing them to local .tar
 * snapshots, to caller-supplied streams or to S3, Azure and Google Cloud storage, and reading them
 * back from the same places. Public create and apply entry points claim the
 * recoveryOperationInProgress slot with a compare-and-set, record a BackupOperationStatus,
 * delegate to an unguarded worker and release both in a finally block, so at most one of these
 * guarded operations runs at a time; createSnapshot, applySnapshot and deleteSnapshotOrThrow take
 * no slot. Each worker checks whether the repository manager is a cluster manager. Standalone
 * paths call RecoveryUtil on the local base directory, while cluster paths pick an in-sync node
 * through getNodeClient and either stream its snapshot back or send it a gRPC cloud-backup
 * request. Restore validation stores SnapshotMetadata through a callback that
 * resolveAffectedRepositories later reads.
 */
package com.zenvatra.forest.recovery;

import com.azure.identity.CredentialUnavailableException;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.specialized.BlobOutputStream;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.cloud.CloudOutputStream;
import com.zenvatra.graphdb.cloud.CloudUtils;
import com.zenvatra.graphdb.cloud.aws.S3BucketOptions;
import com.zenvatra.graphdb.cloud.aws.S3MultipartDownloader;
import com.zenvatra.graphdb.cloud.aws.S3MultipartUploader;
import com.zenvatra.graphdb.cloud.aws.S3Utils;
import com.zenvatra.graphdb.cloud.azure.AzureBlobOptions;
import com.zenvatra.graphdb.cloud.azure.AzureBlobUtils;
import com.zenvatra.graphdb.cloud.azure.AzureMultipartDownloader;
import com.zenvatra.graphdb.cloud.google.GCMultipartDownloader;
import com.zenvatra.graphdb.cloud.google.GCMultipartUploader;
import com.zenvatra.graphdb.cloud.google.GoogleBucketOptions;
import com.zenvatra.graphdb.raft.grpc.AzureBackupRequest;
import com.zenvatra.graphdb.raft.grpc.BackupRequest;
import com.zenvatra.graphdb.raft.grpc.GoogleBackupRequest;
import com.zenvatra.graphdb.raft.grpc.NodeException;
import com.zenvatra.graphdb.raft.grpc.ReportingIterator;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.S3BackupRequest;
import com.zenvatra.graphdb.raft.grpc.SnapshotData;
import com.zenvatra.graphdb.recovery.BackupException;
import com.zenvatra.graphdb.recovery.RecoveryException;
import com.zenvatra.graphdb.recovery.RecoveryUtil;
import com.zenvatra.graphdb.recovery.SnapshotMetadata;
import com.zenvatra.graphdb.recovery.SnapshotOptions;
import com.zenvatra.graphdb.recovery.SnapshotValidationException;
import com.zenvatra.raft.GraphDBReplicationCluster;
import com.zenvatra.raft.repository.ClusterRepositoryManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;

@Service
public class RecoveryService {

    private static final Logger logger = LoggerFactory.getLogger(RecoveryService.class);
    /**
     * Prefix for temporary restore archives; applyBackupUnprotected appends a random UUID and
     * getSnapshotDestination appends ".tar", giving names of the form
     * recovery-snapshot-<uuid>.tar.
     */
    public static final String SNAPSHOT_FILE_NAME = "recovery-snapshot-";
    /**
     * Message of the BackupException thrown when a create call loses the compare-and-set because
     * another guarded operation holds the slot.
     */
    protected static final String CANNOT_CREATE_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING =
            "Cannot create backup. Another recovery process is already running.";
    /**
     * Message of the BackupException thrown when an apply call, local or cloud, finds the slot
     * already taken.
     */
    protected static final String CANNOT_RESTORE_FROM_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING =
            "Cannot apply backup. Another recovery process is already running.";
    private final SemanticDataManagement semanticDataManagement;
    /**
     * Resolved once when the bean is built; the directory itself is only created on demand by
     * getSnapshotDestination or getSnapshotDir, so the read paths must cope with it not existing
     * yet.
     */
    private final Path snapshotDir = RecoveryUtil.resolveSnapshotDir();

    /**
     * Milliseconds that getNodeClient keeps polling for an in-sync node before giving up, i.e. 10
     * seconds.
     */
    private static final long CLIENT_TIMEOUT = 10000;

    /**
     * Appended by getSnapshotFileName only when missing, and stripped case-insensitively by
     * getSnapshots when building display names.
     */
    public static final String EXTENSION = ".tar";

    /**
     * Acts as the lock for create and apply operations: null means idle, and compareAndSet(null,
     * status) lets exactly one caller move it to a non-null value until resetRecoveryOperation
     * sets it back to null.
     */
    private final AtomicReference<RecoveryStatus> recoveryOperationInProgress = new AtomicReference<>();
    /**
     * Holds details of the running guarded operation for status reporting; it is set right after
     * the slot is claimed and cleared just before the slot is released, so it is null whenever no
     * guarded operation is running, unless a test injects a value.
     */
    private final AtomicReference<BackupOperationStatus> backupOperationStatus = new AtomicReference<>();
    /**
     * Plain, non-atomic field written through the setSnapshotMetadata callback during backup
     * validation and read by resolveAffectedRepositories; it keeps the last value stored, not one
     * per operation.
     */
    private SnapshotMetadata snapshotMetadata;

    @Autowired
    public RecoveryService(SemanticDataManagement semanticDataManagement) {
        this.semanticDataManagement = semanticDataManagement;
    }

    /**
     * Takes no recovery slot. Repository selection is validated before the destination is
     * resolved, and getSnapshotDestination fails if the archive already exists; for id "nightly"
     * the archive is <snapshotDir>/nightly.tar, which is returned after RecoveryUtil fills it from
     * the base directory.
     */
    public File createSnapshot(String id, SnapshotOptions options) throws BackupException, IOException {
        GraphDBRepositoryManager graphDbManager = getGraphDBRepositoryManager();
        RecoveryUtil.validateRepositoriesPartialCreate(graphDbManager, options);
        File source = graphDbManager.getBaseDir();       // GraphDB base directory
        File dest = getSnapshotDestination(id);          // path to archive where to store the backup
        RecoveryUtil.createSnapshot(source, dest, options, graphDbManager);
        return dest;
    }

    public void createBackup(SnapshotOptions options, OutputStream stream, String backupName) throws BackupException, IOException {
        // Only a caller that finds the slot null wins; a concurrent create or apply sees a
        // non-null value and falls through to the else branch.
        if (recoveryOperationInProgress.compareAndSet(null, RecoveryStatus.CREATE_BACKUP_IN_PROGRESS)) {
            try {
                // Status is recorded before any work so it is visible while the backup streams;
                // resolving affected repositories here needs a current location, and a failure
                // leaves the finally block to release the slot.
                setRecoveryOperationInfo(BackupOperationStatus.BackupOperationInProgress.CREATE_BACKUP_IN_PROGRESS, options);
                createBackupUnprotected(options, stream);
                logger.info("Successfully created backup '{}'", backupName);
            } catch (Exception e) {
                logger.error("Creating backup '{}' failed", backupName);
                throw e;
            }
            finally {
                // Runs on success and failure alike, so a failed backup never leaves the slot
                // occupied.
                resetRecoveryOperation();
            }
        } else {
            // The losing caller neither touches the slot nor the status, leaving the running
            // operation undisturbed.
            BackupException runningBackupException = new BackupException(CANNOT_CREATE_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
            logger.error("Creating backup '{}' failed", backupName, runningBackupException);
            throw runningBackupException;
        }
    }

    /**
     * Clearing the status before releasing the slot matters: if the slot were nulled first,
     * another thread could win the compare-and-set and store its own status, which this call would
     * then wipe.
     */
    private void resetRecoveryOperation() {
        clearRecoveryOperationInfo();
        recoveryOperationInProgress.set(null);
    }

    /**
     * Does the backup without claiming the slot; the guarded entry points and the cloud upload
     * helpers call it while already holding it. The result is the raw archive bytes written to the
     * given stream, which this method does not close.
     */
    void createBackupUnprotected(SnapshotOptions options, OutputStream stream) throws BackupException, IOException {
        logger.info("Received backup request");
        if (inCluster()) {
            // The cast holds because inCluster() just confirmed the manager is a
            // ClusterRepositoryManager.
            GraphDBReplicationCluster cluster = ((ClusterRepositoryManager)getGraphDBRepositoryManager()).getReplicationCluster();
            // A non-writable cluster is rejected before any node is contacted or any byte is
            // written.
            if (!cluster.isWritable()) {
                throw new BackupException("Cluster is not synchronized at the moment");
            }
            // Same repository validation as the standalone branch, done before waiting up to
            // CLIENT_TIMEOUT for a node.
            RecoveryUtil.validateRepositoriesPartialCreate(getGraphDBRepositoryManager(), options);

            RpcNodeClient client = getNodeClient(cluster);
            String nodeAddress = client.getAddress();
            logger.info("Sending backup request to node {}", nodeAddress);
            // Records which node produces the backup in the current operation status for status
            // reporting.
            getBackupOperationStatus().setAdditionalClusterNodeBackUpInfo(nodeAddress);

            // The node answers with a stream of SnapshotData chunks that are copied to the
            // caller's stream in arrival order.
            ReportingIterator<SnapshotData> backup = client.requestBackup(options.isWithSystemData(), options.isWithRepositoryData(), options.getRepositories());
            try {
                while (backup.hasNext()) {
                    SnapshotData next = backup.next();
                    // A single chunk with success false aborts the copy; bytes from earlier chunks
                    // have already been written to the stream and are not undone here.
                    if (!next.getSuccess()) {
                        throw new BackupException("Node with address " + client.getAddress() + " was unable to create backup");
                    }

                    // Chunks with no payload are skipped, so an empty data field never causes a
                    // zero-length write.
                    if (!next.getData().isEmpty()) {
                        stream.write(next.getData().toByteArray());
                    }
                }
            } catch (Exception e) {
                // A NodeException is not reported back to the node; any other failure, such as an
                // IOException while writing to the caller's stream, is reported through the
                // iterator before being rethrown unchanged.
                if (!(e instanceof NodeException)) {
                    backup.reportError("Error occurred on leader node", e);
                }

                throw e;
            }
        } else {
            // Standalone case: the archive of the base directory is written straight into the
            // caller's stream without an intermediate file.
            GraphDBRepositoryManager graphDbManager = getGraphDBRepositoryManager();
            RecoveryUtil.validateRepositoriesPartialCreate(graphDbManager, options);

            File source = graphDbManager.getBaseDir();
            RecoveryUtil.createSnapshot(source, options, graphDbManager, stream);
        }
    }

    /**
     * Picks the node that will produce a cluster backup: the first client in the cluster group's
     * iteration order whose match index has reached the leader's last log index and whose status
     * is IN_SYNC, retried until CLIENT_TIMEOUT elapses.
     */
    public RpcNodeClient getNodeClient(GraphDBReplicationCluster cluster) throws BackupException {
        long lastIndex = cluster.getClusterGroup().getTransactionLog().getLastLogIndex();

        long start = System.currentTimeMillis();
        // Busy-polls without sleeping for up to CLIENT_TIMEOUT (10000 ms, so 10 s). lastIndex is
        // read once before the loop, so a node qualifies when it has matched at least that index
        // and reports IN_SYNC; entries appended meanwhile do not move the target.
        while (System.currentTimeMillis() - start < CLIENT_TIMEOUT) {
            for (RpcNodeClient client : cluster.getClusterGroup()) {
                if (client.getMatchIndex() >= lastIndex && client.getStatus() == RpcNodeClient.Status.IN_SYNC) {
                    return client;
                }
            }
        }

        // Example: with lastIndex 42 and no qualifying node within 10 s, the message reads "...for
        // log index 42 due to timeout".
        throw new BackupException("Unable to create backup in cluster setup for log index " + lastIndex + " due to timeout");
    }

    /**
     * Guarded counterpart of applyBackupUnprotected; unlike createBackup it logs nothing itself
     * and lets the worker's BackupException propagate unchanged after the slot is released.
     */
    public void applyBackup(InputStream backupStream, SnapshotOptions snapshotOptions) throws BackupException {
        if (recoveryOperationInProgress.compareAndSet(null, RecoveryStatus.APPLY_BACKUP_IN_PROGRESS)) {
            try {
                setRecoveryOperationInfo(BackupOperationStatus.BackupOperationInProgress.RESTORE_BACKUP_IN_PROGRESS, snapshotOptions);
                applyBackupUnprotected(backupStream, snapshotOptions);
            } finally {
                resetRecoveryOperation();
            }
        } else {
            throw new BackupException(CANNOT_RESTORE_FROM_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
        }
    }

    /**
     * Restores without claiming the slot; applyBackup and the three cloud download helpers call it
     * while the slot is held. Cluster mode replicates through the cluster, standalone mode stages
     * the stream in a temporary archive and applies that.
     */
    private void applyBackupUnprotected(InputStream backupStream, SnapshotOptions snapshotOptions) throws BackupException {
        if (inCluster()) {
            applyBackupInCluster(backupStream, snapshotOptions);
        } else {
            logger.info("Recovering from backup");

            File restoreSnapshotFile = null;
            try {
                // The random UUID gives every restore its own staging file, so
                // getSnapshotDestination's "already exists" check does not trip over a leftover
                // named file.
                restoreSnapshotFile = getSnapshotDestination(SNAPSHOT_FILE_NAME + UUID.randomUUID());
                // The incoming stream is validated and copied into the staging file; the metadata
                // callback fires during this step.
                validateSnapshotAndWriteTo(backupStream, snapshotOptions, restoreSnapshotFile);
                // The name passed on already ends in ".tar", which getSnapshotFileName leaves
                // unchanged, so applySnapshot resolves the same staging file.
                applySnapshot(restoreSnapshotFile.getName(), snapshotOptions);
            } catch (Exception e) {
                logger.error("Could not recover from backup due to: ", e);
                // BackupException passes through as is; any other exception is converted to a
                // BackupException carrying only its message, with the full stack trace kept in the
                // log line above.
                if (e instanceof BackupException) {
                    throw (BackupException) e;
                } else {
                    throw new BackupException(e.getMessage());
                }
            } finally {
                // The staging file is removed after success or failure; a failed delete only
                // produces a warning and leaves the file in the snapshot directory, where
                // getSnapshots would list it.
                if (restoreSnapshotFile != null && restoreSnapshotFile.exists() && !restoreSnapshotFile.delete()) {
                    logger.warn("Unable to automatically remove snapshot file {} after recovery procedure", restoreSnapshotFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Cluster mode is detected purely by the runtime type of the current location's repository
     * manager.
     */
    protected boolean inCluster() {
        return getGraphDBRepositoryManager() instanceof ClusterRepositoryManager;
    }

    /**
     * Restores through the cluster in two stages: validate and record the backup, then apply and
     * replicate it, with a rollback of the recorded backup on some failures.
     */
    private void applyBackupInCluster(InputStream backupStream, SnapshotOptions snapshotOptions) throws BackupException {
        logger.info("Recovering from backup in cluster");
        GraphDBReplicationCluster cluster = ((ClusterRepositoryManager) getGraphDBRepositoryManager()).getReplicationCluster();
        // Both writability and being the primary cluster are required; either failing rejects the
        // restore before the stream is read.
        if (!cluster.isWritable() || !cluster.isPrimaryCluster()) {
            throw new BackupException("Cluster is not writable at the moment");
        }

        try {
            // Validation hands the affected repositories to cluster.recordBackup through the
            // callback built in validateClusterSnapshotAndWriteTo.
            validateClusterSnapshotAndWriteTo(backupStream, cluster, snapshotOptions, getGraphDBRepositoryManager());
        } catch (Exception e) {
            logger.error("Rolling back record of backup due to: ", e);
            // A SnapshotValidationException skips the rollback; every other failure in the
            // validate-and-record stage rolls back the recorded backup before being wrapped.
            if (!(e instanceof SnapshotValidationException)) {
                cluster.rollbackBackup();
            }

            throw new BackupException(e);
        }

        try {
            // The options' hashCode, as a string, is passed to the cluster; a result below 1
            // counts as failure, and that BackupException is caught just below and wrapped again.
            if (cluster.applyAndReplicateBackup(String.valueOf(snapshotOptions.hashCode())) < 1) {
                throw new BackupException("Could not restore from backup as cluster is not synced");
            }
        } catch (Exception e) {
            // Only an UpdateExecutionException triggers a rollback at this stage; other failures,
            // including the "not synced" result, are wrapped without rolling back.
            if (e instanceof UpdateExecutionException) {
                cluster.rollbackBackup();
            }
            logger.error("Could not apply backup due to: ", e);
            throw new BackupException(e);
        }
    }

    @NotNull
    protected File getSnapshotDestination(String id) throws BackupException {
        // Maps an id to its archive path inside the snapshot directory, e.g. "weekly" to
        // <snapshotDir>/weekly.tar, and refuses any existing file or directory of that name.
        File dest = new File(snapshotDir.toFile(), getSnapshotFileName(id));
        if (dest.exists() || dest.isDirectory()) {
            throw new BackupException(String.format("Backup %s already exists.", id));
        }
        // Creates the snapshot directory on first use; the boolean result of mkdirs is ignored, so
        // a failure shows up only when the archive is later written.
        dest.getParentFile()
                .mkdirs();
        return dest;
    }

    @NotNull
    public GraphDBRepositoryManager getGraphDBRepositoryManager() {
        // Throws if there is no current location; a manager that is not a GraphDBRepositoryManager
        // is rejected with IllegalStateException, which no method here catches.
        RepositoryManager manager = semanticDataManagement.getCurrentLocationOrThrow()
                .sesameManager();
        if (!(manager instanceof GraphDBRepositoryManager)) {
            throw new IllegalStateException("Cannot create backup of GraphDB with different type");
        }

        return (GraphDBRepositoryManager) manager;
    }

    /**
     * Applies an archive already present in the snapshot directory; a missing archive fails first,
     * RecoveryException becomes a BackupException with its message, and IOException propagates
     * unchanged.
     */
    public void applySnapshot(String id, SnapshotOptions options) throws BackupException, IOException {
        File snapshotFile = getSnapshotFileOrThrowIfNotExists(id);
        GraphDBRepositoryManager graphDbManager = getGraphDBRepositoryManager();
        try {
            RecoveryUtil.applySnapshot(snapshotFile, options, graphDbManager);
        } catch (RecoveryException e) {
            throw new BackupException(e.getMessage());
        }
    }

    @NotNull
    public File getSnapshotFileOrThrowIfNotExists(String id) throws BackupException {
        File source = createSnapshotFile(id);    // archive to pull the backup from
        // A directory with the archive's name counts as not found, just like an absent path.
        if (!source.exists() || source.isDirectory()) {
            throw new BackupException("Backup not found: " + id, true);
        }
        return source;
    }

    /**
     * Lists the snapshots in the snapshot directory.
     * @return a list of maps with the snapshot name, size, creation date and, when known, its repositories
     */
    public List<Map<String, Object>> getSnapshots() {
        // A snapshot directory that was never created yields an empty list instead of an error.
        if (!snapshotDir.toFile().exists()) {
            return new LinkedList<>();
        }
        File[] files = snapshotDir.toFile().listFiles();

        // listFiles returns null on an I/O error or when the path is not a directory, so that case
        // also gives an empty list.
        if (files == null) return new LinkedList<>();

        return Arrays.stream(files).map((file) -> {
            Map<String, Object> fileMap = new HashMap<>();
            // The extension test ignores case: "nightly.tar" and "nightly.TAR" both become
            // "nightly", while "notes.txt" keeps its full name.
            String name = file.getName().toLowerCase(Locale.ROOT).endsWith(EXTENSION) ? file.getName().substring(0, file.getName().length() - EXTENSION.length()) : file.getName();
            fileMap.put("name", name);
            // the snapshot metadata gives the size and the repositories in the backup
            try {
                // The stripped name is resolved back through getSnapshotFileName, so reading
                // metadata depends on the file being found under name plus ".tar"; any failure is
                // only logged and the entry keeps just its name.
                SnapshotMetadata snapshotMetaData = RecoveryUtil.getSnapshotMetadata(getSnapshotFileOrThrowIfNotExists(name));
                fileMap.put("size", snapshotMetaData.getSize());
                if (snapshotMetaData.getRepositories() != null && !snapshotMetaData.getRepositories().isEmpty()) {
                    fileMap.put("repositories", snapshotMetaData.getRepositories());
                    fileMap.put("withSystemData", snapshotMetaData.isWithUserData());
                }
            } catch (Exception e) {
                // The error is logged without the exception itself, and the entry is still
                // returned.
                logger.error("Could not get backup metadata for: {}", file);
            }
            try {
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                fileMap.put("dateCreated", attr.creationTime().toString());
                // The file size on disk is used only when the metadata did not supply one, so
                // metadata size takes precedence.
                if (!fileMap.containsKey("size")) {
                    fileMap.put("size", attr.size());
                }
            } catch (IOException e) {
                logger.error("Could not get attributes for: {}", file);
            }
            return fileMap;
        }).collect(Collectors.toList());
    }

    /**
     * Fails with BackupException when the archive is absent or is a directory; otherwise
     * Files.delete throws IOException if the removal itself fails.
     */
    public void deleteSnapshotOrThrow(String name) throws IOException, BackupException {
        File source = getSnapshotFileOrThrowIfNotExists(name);
        Files.delete(source.toPath());
    }

    /**
     * Builds the path only; unlike getSnapshotDestination it neither checks existence nor creates
     * directories.
     */
    public File createSnapshotFile(String name) {
        return new File(snapshotDir.toFile(), getSnapshotFileName(name));
    }

    @NotNull
    protected String getSnapshotFileName(String id) {
        // Appends ".tar" only when the id does not already end with it: "daily" becomes
        // "daily.tar", "daily.tar" stays as is. The check is case-sensitive.
        return StringUtils.appendIfMissing(id, EXTENSION);
    }
    /**
     * Standalone validation: the backup stream is checked and copied into snapshotFile, and the
     * metadata found is stored through setSnapshotMetadata.
     */
    protected void validateSnapshotAndWriteTo(InputStream backupStream, SnapshotOptions snapshotOptions, File snapshotFile) throws BackupException {
        try {
            BufferedOutputStream output = new BufferedOutputStream (new FileOutputStream(snapshotFile));
            // The output factory ignores its argument and always returns the one file stream
            // opened above; the false flag selects RecoveryUtil's non-cluster handling.
            RecoveryUtil.validateAndRecordBackup(
                    new BufferedInputStream(backupStream),
                    snapshotOptions,
                    x -> output,
                    getGraphDBRepositoryManager(),
                    false, this::setSnapshotMetadata
            );
        } catch (IOException | RecoveryException e) {
            logger.error("Invalid snapshot file", e);
            throw new BackupException(e.getMessage());
        }
    }

    /**
     * Cluster validation: instead of writing a file, the callback records the backup in the
     * cluster with the affected repositories and the clean-data-dir option.
     */
    protected void validateClusterSnapshotAndWriteTo(InputStream backupStream, GraphDBReplicationCluster cluster, SnapshotOptions options, GraphDBRepositoryManager repositoryManager) throws BackupException, RecoveryException {
        try {
            RecoveryUtil.validateAndRecordBackup(
                    new BufferedInputStream(backupStream),
                    options,
                    (affectedRepos) -> cluster.recordBackup(new ArrayList<>(affectedRepos), options.isCleanDataDir()),
                    repositoryManager,
                    true, this::setSnapshotMetadata
            );
        } catch (RecoveryException e) {
            logger.error("Invalid snapshot file", e);
            // SnapshotValidationException is rethrown unchanged so applyBackupInCluster can tell
            // it apart and skip the rollback; other RecoveryExceptions become BackupException with
            // only their message.
            if (e instanceof SnapshotValidationException) {
                throw e;
            } else {
                throw new BackupException(e.getMessage());
            }
        }
    }

    /**
     * @return the directory where the snapshots are stored, created if missing
     */
    public File getSnapshotDir() {
        // Unlike getSnapshots, this accessor creates the directory if it is missing; the result of
        // mkdirs is ignored.
        File file = snapshotDir.toFile();
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Restores from a cloud URI under the same single-operation slot as applyBackup, choosing the
     * provider by URI scheme; authenticationFile is only used for "gs" URIs.
     */
    public void applyCloudBackup(URI bucketUri, SnapshotOptions snapshotOptions, FileItemInput authenticationFile) throws BackupException {
        // Resolved before the slot is claimed so that every log line, including the
        // already-running case, can name the bucket type and file.
        CloudUtils.CloudFileInfo cloudFileInfo = CloudUtils.getCloudFileInfo(bucketUri);
        if (recoveryOperationInProgress.compareAndSet(null, RecoveryStatus.APPLY_BACKUP_IN_PROGRESS)) {
            try {
                setRecoveryOperationInfo(BackupOperationStatus.BackupOperationInProgress.RESTORE_CLOUD_BACKUP_IN_PROGRESS, snapshotOptions);

                // A URI without a scheme maps to an empty string so the switch reaches the default
                // branch instead of throwing on null.
                String bucketType = Objects.isNull(bucketUri.getScheme()) ? "" : bucketUri.getScheme();
                switch (bucketType) {
                    case "s3": {
                        S3BucketOptions bucketOptions = new S3BucketOptions(bucketUri);
                        applyS3Backup(bucketOptions, snapshotOptions);
                        break;
                    }
                    case "az": {
                        AzureBlobOptions bucketOptions = new AzureBlobOptions(bucketUri);
                        applyAzureBackup(bucketOptions, snapshotOptions);
                        break;
                    }
                    case "gs": {
                        GoogleBucketOptions bucketOptions = new GoogleBucketOptions(bucketUri, authenticationFile);
                        applyGoogleBackup(bucketOptions, snapshotOptions);
                        break;
                    }
                    default: {
                        BackupException ex = new BackupException(String.format("Unsupported bucket type: %s, currently only \"s3\", \"gs\" buckets and \"az\" containers are supported", bucketUri.getScheme()));
                        logger.error("Applying '{}' cloud backup failed due to: ", cloudFileInfo.bucketType(), ex);
                        throw ex;
                    }
                }
                logger.info("Successfully applied '{}' cloud backup '{}'", cloudFileInfo.bucketType(), cloudFileInfo.fileName());
            } catch (Exception e) {
                // BackupException, including the unsupported-scheme one, passes through unchanged;
                // anything else is logged and converted to a BackupException carrying only its
                // message.
                if (e instanceof BackupException) {
                    throw (BackupException) e;
                } else {
                    logger.error("Applying '{}' cloud backup '{}' failed due to: ", cloudFileInfo.bucketType(), cloudFileInfo.fileName(), e);
                    throw new BackupException(e.getMessage());
                }
            }
            finally {
                // The slot and status are released whichever provider ran and however it ended.
                resetRecoveryOperation();
            }
        } else {
            BackupException runningRestoreException = new BackupException(CANNOT_RESTORE_FROM_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
            logger.error("Applying '{}' cloud backup '{}' failed due to: ", cloudFileInfo.bucketType(), cloudFileInfo.fileName(), runningRestoreException);
            throw runningRestoreException;
        }
    }

    /**
     * Convenience form without an authentication file, which only matters for "gs" URIs.
     */
    public void applyCloudBackup(URI bucketUri, SnapshotOptions snapshotOptions) throws BackupException {
        applyCloudBackup(bucketUri, snapshotOptions, null);
    }

    /**
     * Downloads the archive from S3 and feeds the downloader's piped stream to
     * applyBackupUnprotected, which is used because applyCloudBackup already holds the slot. The
     * acceleration check runs before the client is built, and both resources are closed when the
     * restore ends.
     */
    private void applyS3Backup(S3BucketOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException, IOException {
        try (
                S3AsyncClient s3 = S3Utils.s3AsyncClientBuilder(bucketOptions, isS3AccelerationEnabled(bucketOptions));
                S3MultipartDownloader amazonStream = new S3MultipartDownloader(s3, bucketOptions)
        ) {
            logger.info("Fetching backup file: {}", bucketOptions.getFileKey());
            logger.info("From bucket: {}", bucketOptions.getBucketName());
            logger.info("On bucket host: {}", bucketOptions.getHostAsUri() != null ? bucketOptions.getHostAsUri() + "/" : "Amazon Web Services");
            applyBackupUnprotected(amazonStream.getPipedInputStream(), snapshotOptions);
        } catch (GeneralSecurityException | ExecutionException | InterruptedException e) {
            logger.error("Restore failed due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }

    /**
     * Same flow for an Azure blob: the blob client is built before the downloader, and its piped
     * stream is restored without claiming the slot again.
     */
    private void applyAzureBackup(AzureBlobOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException, IOException {
        BlobClient azureClient = AzureBlobUtils.getAzureContainerClient(bucketOptions).getBlobClient(bucketOptions.getFileKey());
        try (AzureMultipartDownloader blobStream = new AzureMultipartDownloader(azureClient);
        ) {
            logger.info("Fetching backup file: {}", bucketOptions.getFileKey());
            logger.info("From bucket: {}", bucketOptions.getContainerName());
            applyBackupUnprotected(blobStream.getPipedInputStream(), snapshotOptions);
        } catch (BlobStorageException | CredentialUnavailableException e) {
            // Azure storage and credential failures are handed to
            // AzureBlobUtils.transformAzureException; GeneralSecurityException below is converted
            // directly into a BackupException.
            AzureBlobUtils.transformAzureException(e);
        } catch (GeneralSecurityException e) {
            logger.error("Restore failed due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }

    /**
     * Google Cloud variant; no exceptions are translated here, so applyCloudBackup wraps
     * IOException and GeneralSecurityException in a BackupException.
     */
    private void applyGoogleBackup(GoogleBucketOptions bucketOptions, SnapshotOptions snapshotOptions) throws IOException, GeneralSecurityException, BackupException {
        try (GCMultipartDownloader chunkStream = new GCMultipartDownloader(bucketOptions)) {
            logger.info("Fetching backup file: {}", bucketOptions.getFileKey());
            logger.info("From bucket: {}", bucketOptions.getBucketName());
            applyBackupUnprotected(chunkStream.getPipedInputStream(), snapshotOptions);
        }
    }

    /**
     * Creates a cloud backup under the single-operation slot, choosing the provider from the URI
     * scheme, which must be exactly "s3", "az" or "gs" since the string switch is case-sensitive.
     */
    public void createCloudBackup(URI bucketUri, SnapshotOptions backupOptions, FileItemInput authenticationFile) throws BackupException {
        CloudUtils.CloudFileInfo cloudFileInfo = CloudUtils.getCloudFileInfo(bucketUri);
        if (recoveryOperationInProgress.compareAndSet(null, RecoveryStatus.CREATE_BACKUP_IN_PROGRESS)) {
            try {
                setRecoveryOperationInfo(BackupOperationStatus.BackupOperationInProgress.CREATE_CLOUD_BACKUP_IN_PROGRESS, backupOptions);

                String bucketType = Objects.isNull(bucketUri.getScheme()) ? "" : bucketUri.getScheme();
                switch (bucketType) {
                    case "s3": {
                        S3BucketOptions bucketOptions = new S3BucketOptions(bucketUri);
                        createS3Backup(bucketOptions, backupOptions);
                        break;
                    }
                    case "az": {
                        AzureBlobOptions blobOptions = new AzureBlobOptions(bucketUri);
                        createAzureBackup(blobOptions, backupOptions);
                        break;
                    }
                    case "gs": {
                        GoogleBucketOptions bucketOptions = new GoogleBucketOptions(bucketUri, authenticationFile);
                        createGoogleBackup(bucketOptions, backupOptions);
                        break;
                    }
                    default: {
                        BackupException ex = new BackupException(String.format("Unsupported bucket type: %s, currently only \"s3\", \"gs\" buckets and \"az\" containers are supported", bucketUri.getScheme()));
                        logger.error("Creating '{}' cloud backup failed due to: ", cloudFileInfo.bucketType(), ex);
                        throw ex;
                    }
                }

                logger.info("Successfully created '{}' cloud backup '{}'", cloudFileInfo.bucketType(), cloudFileInfo.fileName());
            } catch (Throwable e) {
                // The catch above takes Throwable, so even Errors raised during the upload are
                // converted into a BackupException after logging, while the slot is still released
                // in finally.
                if (e instanceof BackupException) {
                    throw (BackupException) e;
                } else {
                    logger.error("Creating '{}' cloud backup '{}' failed due to: ", cloudFileInfo.bucketType(), cloudFileInfo.fileName(), e);
                    throw new BackupException(e.getMessage());
                }
            }
            finally {
                resetRecoveryOperation();
            }
        } else {
            BackupException runningBackupException = new BackupException(CANNOT_CREATE_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
            logger.error("Creating '{}' cloud backup '{}' failed due to: ", cloudFileInfo.bucketType(), cloudFileInfo.fileName(), runningBackupException);
            throw runningBackupException;
        }
    }

    /**
     * Convenience form without an authentication file, which only matters for "gs" URIs.
     */
    public void createCloudBackup(URI bucketUri, SnapshotOptions backupOptions) throws BackupException {
        createCloudBackup(bucketUri, backupOptions, null);
    }

    /**
     * Validates the bucket options and detects acceleration first, so both apply in cluster mode
     * too; in cluster mode the selected node performs the upload and nothing is streamed through
     * this process.
     */
    private void createS3Backup(S3BucketOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException {
        validates3BucketOptions(bucketOptions);

        boolean isAccelerationEnabled = isS3AccelerationEnabled(bucketOptions);

        if (inCluster()) {
            s3BackupAndUploadInCluster(bucketOptions, snapshotOptions, isAccelerationEnabled);
            return;
        }

        // The part size for the multipart upload is estimated from the selected repositories
        // before any client is opened.
        long partSize = RecoveryUtil.checkS3ReposAndEstimatePartSize(snapshotOptions, getGraphDBRepositoryManager());
        try (S3AsyncClient s3Async = S3Utils.s3AsyncClientBuilder(bucketOptions, isAccelerationEnabled)) {
            S3MultipartUploader multipartUploadHelper = new S3MultipartUploader(s3Async, bucketOptions);
            // The stream is the inner resource, so Java closes it before the outer S3 client; the
            // final part is therefore sent while the client is still open.
            try (CloudOutputStream backupStream = new CloudOutputStream(multipartUploadHelper, partSize)) {
                S3BackupAndUpload(snapshotOptions, bucketOptions, backupStream);
            } catch (IOException e) {
                logger.error("Could not create backup due to: ", e);
                throw new BackupException(e.getMessage());
            }
        }
    }

    /**
     * Writes the local backup into the multipart upload stream; IOException from
     * createBackupUnprotected becomes a BackupException with its message.
     */
    private void S3BackupAndUpload(SnapshotOptions snapshotOptions, S3BucketOptions bucketOptions, CloudOutputStream out) throws BackupException {
        try {
            loggingMessagesForStartingS3BackupAndUpload(bucketOptions);
            createBackupUnprotected(snapshotOptions, out);
        } catch (IOException e) {
            logger.error("Could not create backup due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }
    
    /**
     * Delegates an S3 backup to an in-sync node: builds a gRPC request with the backup options and
     * bucket settings and sends it to the node chosen by getNodeClient.
     */
    private void s3BackupAndUploadInCluster(S3BucketOptions bucketOptions, SnapshotOptions snapshotOptions,
            boolean isAccelerationEnabled) throws BackupException {
            loggingMessagesForStartingS3BackupAndUpload(bucketOptions);
            GraphDBReplicationCluster cluster = ((ClusterRepositoryManager)getGraphDBRepositoryManager()).getReplicationCluster();
            if (!cluster.isWritable()) {
                throw new BackupException("Cluster is not synchronized at the moment");
            }

            RpcNodeClient client = getNodeClient(cluster);
            // A null repository list is sent as an empty list, because the protobuf builder's
            // addAllRepositories takes a collection.
            BackupRequest.Builder backupRequestBuilder = BackupRequest.newBuilder()
                    .setWithSystemData(snapshotOptions.isWithSystemData())
                    .setWithRepositoryData(snapshotOptions.isWithRepositoryData())
                    .addAllRepositories(snapshotOptions.getRepositories() == null ? List.of() : snapshotOptions.getRepositories())
                    .setNodeId(client.getAddress());

            // Optional settings are only put on the builder when non-blank, leaving protobuf
            // defaults otherwise.
            S3BackupRequest.S3BucketOptions.Builder s3BucketOptions =  S3BackupRequest.S3BucketOptions.newBuilder()
                    .setBucketName(bucketOptions.getBucketName())
                    .setFileKey(bucketOptions.getFileKey())
                    .setIsAccelerated(isAccelerationEnabled);
            if (!StringUtils.isBlank(bucketOptions.getRegion())) {
                s3BucketOptions.setRegion(bucketOptions.getRegion());
            }
            // Credentials go into the request only when both the key and the key id are present;
            // one without the other sends neither.
            if (!StringUtils.isBlank(bucketOptions.getAccessKey()) && !StringUtils.isBlank(bucketOptions.getAccessKeyId())) {
                s3BucketOptions
                        .setAccessKey(bucketOptions.getAccessKey())
                        .setAccessKeyId(bucketOptions.getAccessKeyId());
            }
            if (!StringUtils.isBlank(bucketOptions.getHost())) {
                s3BucketOptions.setHost(bucketOptions.getHost());
            }
            S3BackupRequest s3BackupRequest = S3BackupRequest.newBuilder()
                    .setBackupOptions(backupRequestBuilder)
                    .setS3BucketOptions(s3BucketOptions)
                    .build();

            String nodeAddress = client.getAddress();
            logger.info("Sending backup request to node {}", nodeAddress);
            getBackupOperationStatus().setAdditionalClusterNodeBackUpInfo(nodeAddress);

            // The node's response only controls the success log line; this method does not raise
            // an error based on it.
            if(client.requestCloudBackup(s3BackupRequest).getSuccess()) {
                logger.info("Cloud backup successfully performed.");
            }
    }

    /**
     * Only the bucket name is required; missing credentials are just logged at debug level because
     * the AWS SDK default credential chain is used instead.
     */
    private void validates3BucketOptions(S3BucketOptions s3bucketOptions) throws BackupException {
        Map<String, String> s3variables = new HashMap<>();

        if ((StringUtils.isBlank(s3bucketOptions.getAccessKey()) || StringUtils.isBlank(s3bucketOptions.getAccessKeyId()))) {
            logger.debug("Missing explicitly set credentials, will default to AWS SDK credential provider");
        }

        // Required parameters go into this map keyed by display name; currently it holds one
        // entry.
        s3variables.put("bucket name", s3bucketOptions.getBucketName());

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> s3param : s3variables.entrySet()) {
            if (StringUtils.isBlank(s3param.getValue())) {
                // Blank names are joined with ", "; with a blank bucket name the resulting message
                // is "S3 cloud backup is missing parameter: bucket name".
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }
                sb.append(s3param.getKey());
            }
        }

        if (!sb.isEmpty()) {
            throw new BackupException("S3 cloud backup is missing parameter: " + sb);
        }
    }

    /**
     * Azure counterpart of createS3Backup: cluster mode delegates to a node, otherwise the archive
     * is streamed into a blob output stream sized by the estimated part size.
     */
    private void createAzureBackup(AzureBlobOptions blobOptions, SnapshotOptions snapshotOptions) throws BackupException {
        if (inCluster()) {
            AzureBackupAndUploadInCluster(blobOptions, snapshotOptions);
            return;
        }

        long partSize = RecoveryUtil.checkAzureReposAndEstimatePartSize(snapshotOptions, getGraphDBRepositoryManager());
        // The blob stream is closed by try-with-resources after the backup is written; an
        // IOException from writing or closing becomes a BackupException.
        try (BlobOutputStream backupStream = AzureBlobUtils.getBlobOutputSteam(blobOptions, partSize)) {
            AzureBackupAndUpload(snapshotOptions, blobOptions, backupStream);
        } catch (IOException e) {
            logger.error("Could not create backup due to: ", e);
            throw new BackupException(e.getMessage());
        }

    }

    /**
     * Logs the target, then writes the local backup into the blob stream, converting IOException
     * into a BackupException.
     */
    private void AzureBackupAndUpload(SnapshotOptions snapshotOptions, AzureBlobOptions bucketOptions, BlobOutputStream out) throws BackupException {
        try {
            loggingMessagesForStartingAzureBackupAndUpload(bucketOptions);
            createBackupUnprotected(snapshotOptions, out);
        } catch (IOException e) {
            logger.error("Could not create backup due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }
    
    /**
     * Sends an Azure backup request to an in-sync node, mirroring the S3 cluster path but with
     * storage account, container and optional access key or SAS settings.
     */
    private void AzureBackupAndUploadInCluster(AzureBlobOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException {
            loggingMessagesForStartingAzureBackupAndUpload(bucketOptions);
            GraphDBReplicationCluster cluster = ((ClusterRepositoryManager)getGraphDBRepositoryManager()).getReplicationCluster();
            if (!cluster.isWritable()) {
                throw new BackupException("Cluster is not synchronized at the moment");
            }

            RpcNodeClient client = getNodeClient(cluster);
            BackupRequest.Builder backupRequestBuilder = BackupRequest.newBuilder()
                    .setWithSystemData(snapshotOptions.isWithSystemData())
                    .setWithRepositoryData(snapshotOptions.isWithRepositoryData())
                    .addAllRepositories(snapshotOptions.getRepositories() == null ? List.of() : snapshotOptions.getRepositories())
                    .setNodeId(client.getAddress());

            AzureBackupRequest.AzureBlobOptions.Builder azureBlobOptions =  AzureBackupRequest.AzureBlobOptions.newBuilder()
                    .setStorageAccount(bucketOptions.getStorageAccount())
                    .setBucketName(bucketOptions.getContainerName())
                    .setFileKey(bucketOptions.getFileKey());
            if (!StringUtils.isBlank(bucketOptions.getAccessKey())) {
                azureBlobOptions.setAccessKey(bucketOptions.getAccessKey());
            }
            // The SAS signature and the raw query are set together, and only when a SAS signature
            // is present.
            if (!StringUtils.isBlank(bucketOptions.getSasSignature())) {
                azureBlobOptions.setSasSignature(bucketOptions.getSasSignature());
                azureBlobOptions.setRawQuery(bucketOptions.getRawQuery());
            }

            AzureBackupRequest azureBackupRequest = AzureBackupRequest.newBuilder()
                    .setBackupOptions(backupRequestBuilder)
                    .setAzureBlobOptions(azureBlobOptions)
                    .build();

            String nodeAddress = client.getAddress();
            logger.info("Sending backup request to node {}", nodeAddress);
            // Reads the same status reference that getBackupOperationStatus returns, so the node
            // address appears in status reporting.
            backupOperationStatus.get().setAdditionalClusterNodeBackUpInfo(nodeAddress);

            if(client.requestAzureBackup(azureBackupRequest).getSuccess()) {
                logger.info("Cloud backup successfully performed.");
            }
    }

    /**
     * Unlike the S3 and Azure paths, the start messages are logged here before the cluster check,
     * so they appear in both modes.
     */
    private void createGoogleBackup(GoogleBucketOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException {
        loggingMessagesForStartingGoogleBackupAndUpload(bucketOptions);
        if (inCluster()) {
            GCBackupAndUploadInCluster(bucketOptions, snapshotOptions);
            return;
        }

        // In standalone mode the repositories are checked and a part size estimated for the Google
        // multipart uploader before the stream is opened.
        long partSize = RecoveryUtil.checkGCloudReposAndEstimatePartSize(snapshotOptions, getGraphDBRepositoryManager());
        GCMultipartUploader multipartUploader = new GCMultipartUploader(bucketOptions);

        try (CloudOutputStream backupStream = new CloudOutputStream(multipartUploader, partSize)) {
            GCBackupAndUpload(snapshotOptions, backupStream);
        } catch (IOException e) {
            logger.error("Could not create backup due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }

    /**
     * Writes the local backup into the Google upload stream, converting IOException into a
     * BackupException.
     */
    private void GCBackupAndUpload(SnapshotOptions snapshotOptions, CloudOutputStream out) throws BackupException {
        try {
            createBackupUnprotected(snapshotOptions, out);
        } catch (IOException e) {
            logger.error("Could not create backup due to: ", e);
            throw new BackupException(e.getMessage());
        }
    }

    /**
     * Sends a Google Cloud backup request to an in-sync node; the authentication file is included
     * only when it is non-blank.
     */
    private void GCBackupAndUploadInCluster(GoogleBucketOptions bucketOptions, SnapshotOptions snapshotOptions) throws BackupException {
            GraphDBReplicationCluster cluster = ((ClusterRepositoryManager)getGraphDBRepositoryManager()).getReplicationCluster();
            if (!cluster.isWritable()) {
                throw new BackupException("Cluster is not synchronized at the moment");
            }

            RpcNodeClient client = getNodeClient(cluster);
            BackupRequest.Builder backupRequestBuilder = BackupRequest.newBuilder()
                    .setWithSystemData(snapshotOptions.isWithSystemData())
                    .setWithRepositoryData(snapshotOptions.isWithRepositoryData())
                    .addAllRepositories(snapshotOptions.getRepositories() == null ? List.of() : snapshotOptions.getRepositories())
                    .setNodeId(client.getAddress());

            GoogleBackupRequest.GoogleBucketOptions.Builder googleBucketOptions = GoogleBackupRequest.GoogleBucketOptions.newBuilder()
                    .setBucketName(bucketOptions.getBucketName())
                    .setFileKey(bucketOptions.getFileKey());
            if (!StringUtils.isBlank(bucketOptions.getAuthenticationFile())) {
                googleBucketOptions.setAuthenticationFile(bucketOptions.getAuthenticationFile());
            }
            GoogleBackupRequest gBackupRequest = GoogleBackupRequest.newBuilder()
                    .setBackupOptions(backupRequestBuilder)
                    .setGoogleBucketOptions(googleBucketOptions)
                    .build();

            String nodeAddress = client.getAddress();
            logger.info("Sending backup request to node {}", nodeAddress);
            getBackupOperationStatus().setAdditionalClusterNodeBackUpInfo(nodeAddress);

            if(client.requestGoogleBackup(gBackupRequest).getSuccess()) {
                logger.info("Cloud backup successfully performed.");
            }
    }

    /**
     * Logs the file key, bucket and host; without a host override the host line reads "Amazon Web
     * Services".
     */
    private void loggingMessagesForStartingS3BackupAndUpload(S3BucketOptions bucketOptions) {
        logger.info("Creating backup and uploading file: {}", bucketOptions.getFileKey());
        logger.info("To bucket: {}", bucketOptions.getBucketName());
        logger.info("On bucket host: {}", bucketOptions.getHostAsUri() != null ? bucketOptions.getHostAsUri() + "/" : "Amazon Web Services");
    }

    private void loggingMessagesForStartingAzureBackupAndUpload(AzureBlobOptions blobOptions) {
        logger.info("Creating backup and uploading file: {}", blobOptions.getFileKey());
        logger.info("To container: {}", blobOptions.getContainerName());
    }

    private void loggingMessagesForStartingGoogleBackupAndUpload(GoogleBucketOptions bucketOptions) {
        logger.info("Creating backup and uploading file: {}", bucketOptions.getFileKey());
        logger.info("To bucket: {}", bucketOptions.getBucketName());
    }

    /**
     * Decides whether uploads and downloads use S3 transfer acceleration by asking the bucket
     * through a short-lived synchronous client, which is closed before returning.
     */
    private boolean isS3AccelerationEnabled(S3BucketOptions bucketOptions) {
        boolean enabled;
        try (S3Client s3 = S3Utils.s3ClientBuilder(bucketOptions, false)) {
            enabled = S3Utils.checkBucketAcceleratedStatus(s3, bucketOptions.getBucketName());
            logger.info("Bucket accelerated status detected as: {}", enabled);
            // A custom host overrides acceleration: a bucket reported as accelerated is treated as
            // not accelerated when a host URI is set.
            if (enabled && bucketOptions.getHostAsUri() != null) {
                logger.info("The host override cannot be combined with S3 Accelerate, will not benefit from the bucket acceleration.");
                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * Returns null when no guarded operation is running, otherwise the kind of operation holding
     * the slot.
     */
    public RecoveryStatus getRecoveryOperationInProgress() {
        return recoveryOperationInProgress.get();
    }

    /**
     * Values stored in recoveryOperationInProgress; each carries a message template with a %s slot
     * for the action being refused.
     */
    public enum RecoveryStatus {
        /**
         * For example, formatting this template with "delete repository" gives "Can not delete
         * repository while creating backup.".
         */
        CREATE_BACKUP_IN_PROGRESS("Can not %s while creating backup."),
        APPLY_BACKUP_IN_PROGRESS("Can not %s while applying backup.");

        final String errorMsg;

        RecoveryStatus(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    /**
     * May return null when no guarded operation is running.
     */
    public BackupOperationStatus getBackupOperationStatus() {
        return backupOperationStatus.get();
    }
    
    @VisibleForTesting
    public void setBackupOperationStatus(BackupOperationStatus backupOperationStatus) {
        this.backupOperationStatus.set(backupOperationStatus);
    }

    /**
     * Builds the status with the operation kind, options, start time in milliseconds, the
     * authenticated user's name and the repositories the operation touches.
     */
    private void setRecoveryOperationInfo(BackupOperationStatus.BackupOperationInProgress backupOperationInProgress, SnapshotOptions snapshotOptions) {
        Set<String> affectedRepositories = resolveAffectedRepositories(backupOperationInProgress, snapshotOptions);
        this.backupOperationStatus.set(new BackupOperationStatus(backupOperationInProgress, snapshotOptions,
                System.currentTimeMillis(), GraphDBHTTPContext.getAuthenticatedUser().getUsername(),
                affectedRepositories));
    }

    private void clearRecoveryOperationInfo() {
        this.backupOperationStatus.set(null);
    }

    public SnapshotMetadata getSnapshotMetadata() {
        return snapshotMetadata;
    }

    public void setSnapshotMetadata(SnapshotMetadata snapshotMetadata) {
        this.snapshotMetadata = snapshotMetadata;
    }

    /**
     * Works out which repositories an operation touches: an explicit repository list in the
     * options wins, otherwise creates use all repositories of the current location and restores
     * use those named in the last stored snapshot metadata; a clean-data-dir restore adds every
     * location repository.
     */
    public Set<String> resolveAffectedRepositories(BackupOperationStatus.BackupOperationInProgress backupOperationInProgress, SnapshotOptions snapshotOptions) {
        Set<String> result = new HashSet<>();
        Set<String> reposFromBackupFile = new HashSet<>();
        Set<String> locationRepos = semanticDataManagement.getCurrentLocationOrThrow().getRepositoryIDs();

        SnapshotMetadata metadata = getSnapshotMetadata();
        // Without stored metadata, or with metadata that lists no repositories, the backup-file
        // set stays empty.
        if (metadata != null && metadata.getRepositories() != null) {
            reposFromBackupFile = new HashSet<>(metadata.getRepositories());
        }
        List<String> snapShotRepos = snapshotOptions.getRepositories();

        // Cleaning the data directory affects every repository at the location, so those are added
        // first regardless of the other rules.
        if (snapshotOptions.isCleanDataDir()) {
            result.addAll(locationRepos);
        }

        // No explicit list means a whole-location operation; the branch taken depends on whether
        // the operation creates or restores.
        if (snapShotRepos == null) {
            if (backupOperationInProgress == BackupOperationStatus.BackupOperationInProgress.CREATE_BACKUP_IN_PROGRESS ||
                    backupOperationInProgress == BackupOperationStatus.BackupOperationInProgress.CREATE_CLOUD_BACKUP_IN_PROGRESS) {
                // Example: location repositories {a, b} and a create with no list give {a, b},
                // whatever the clean flag.
                result.addAll(locationRepos); // all repositories affected by this backup operation are existing repositories
                return result;
            }

            if (backupOperationInProgress == BackupOperationStatus.BackupOperationInProgress.RESTORE_BACKUP_IN_PROGRESS
                    || backupOperationInProgress == BackupOperationStatus.BackupOperationInProgress.RESTORE_CLOUD_BACKUP_IN_PROGRESS) {
                // Example: a restore with clean-data-dir set, location {a, b} and backup metadata
                // listing {c} gives {a, b, c}.
                result.addAll(reposFromBackupFile); // all repositories from the backup file will be affected by this restore operation
                return result;
            }
        } else {
            // An explicit list is added as given; with options listing ["a"] and clean-data-dir
            // off the result is {a}.
            result.addAll(snapShotRepos);
        }

        // Reached when an explicit list was given, or when there is no list and the operation kind
        // matches neither the create nor the restore cases.
        return result;
    }
}
