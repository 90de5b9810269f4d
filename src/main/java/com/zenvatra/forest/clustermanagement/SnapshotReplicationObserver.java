/*
 * Receives a snapshot streamed by a peer and restores it locally. The first message must carry
 * metadata, which sets the restore options and creates a randomly named file in the recovery
 * service's snapshot directory after a free-space check. Later messages with data are appended to
 * that file. A message with empty data and the success flag closes the file, applies the snapshot
 * by its base name, runs the restore callback and replies HAS_SNAPSHOT, with a fingerprint when
 * one was requested. onError and onCompleted both delete the file.
 */
package com.zenvatra.forest.clustermanagement;

import com.zenvatra.forest.recovery.RecoveryService;
import com.zenvatra.graphdb.raft.grpc.SnapshotData;
import com.zenvatra.graphdb.raft.grpc.SnapshotResponse;
import com.zenvatra.graphdb.recovery.BackupException;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotReplicationObserver implements StreamObserver<SnapshotData> {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotReplicationObserver.class);

    private final RecoveryService recoveryService;
    private final StreamObserver<SnapshotResponse> responseObserver;
    private final Supplier<String> fingerprintSupplier;
    private final Runnable onSnapshotRestored;

    /**
     * compareAndSet makes the metadata block run only for the first message received, even if that
     * message fails validation.
     */
    private final AtomicBoolean isInit;
    /**
     * These fields are set on the first message and read by later callbacks that may run on other
     * threads, hence volatile.
     */
    private volatile File snapshotFile;
    private volatile RandomAccessFile snapshotStream;
    private volatile boolean requireFingerprint;
    private volatile SnapshotOptions snapshotOptions;
    /** Set once an error is sent: later messages are ignored and the response is not completed. */
    private volatile boolean failed;

    public SnapshotReplicationObserver(Runnable onSnapshotRestored,
                                       RecoveryService recoveryService,
                                       StreamObserver<SnapshotResponse> responseObserver,
                                       Supplier<String> fingerprintSupplier) {
        this.onSnapshotRestored = onSnapshotRestored;
        this.recoveryService = recoveryService;
        this.responseObserver = responseObserver;
        this.fingerprintSupplier = fingerprintSupplier;

        this.isInit = new AtomicBoolean(false);
    }

    @Override
    public void onNext(SnapshotData value) {
        if (failed) {
            return;
        }
        try {
            if (isInit.compareAndSet(false, true)) {
                SnapshotData.NullableSnapshotMeta.KindCase kindCase = value.getMeta().getKindCase();
                if (kindCase != SnapshotData.NullableSnapshotMeta.KindCase.METADATA) {
                    failed = true;
                    responseObserver.onError(new StatusRuntimeException(
                        Status.FAILED_PRECONDITION.withDescription(
                            "Snapshot metadata is required in the first message")));
                    return;
                }

                SnapshotData.SnapshotMeta metadata = value.getMeta().getMetadata();
                requireFingerprint = metadata.getRequireFingerprint();
                snapshotOptions = new SnapshotOptions()
                    .setWithRepositoryData(metadata.getApplyRepositoriesData())
                    .setWithSystemData(metadata.getApplySystemData())
                    .setWithClusterData(metadata.getApplyClusterData())
                    .setCleanDataDir(metadata.getCleanData())
                    .setRemoveCluster(metadata.getCleanClusterData());

                // The name is a random UUID followed by the metadata format string.
                snapshotFile = new File(recoveryService.getSnapshotDir(),
                    UUID.randomUUID() + metadata.getFormat());
                if (!recoveryService.getSnapshotDir().equals(snapshotFile.getParentFile())) {
                    failed = true;
                    responseObserver.onError(new BackupException("Invalid snapshot format: " + metadata.getFormat()));
                    return;
                }
                // The declared size is checked against free space in the snapshot directory: a 10
                // GB snapshot with 8 GB free is rejected before any file is created.
                long availableDiskSpace = snapshotFile.getParentFile().getFreeSpace();
                if (metadata.getSize() >= availableDiskSpace) {
                    logger.error("Cannot record snapshot with size {} due to insufficient available disk space {}",
                            metadata.getSize(), availableDiskSpace);
                    failed = true;
                    responseObserver.onError(new BackupException("Cannot record snapshot due to insufficient disk space"));
                    return;
                }
                // createNewFile returns false if a file with that name already exists, and the
                // stream is then refused.
                if (!snapshotFile.createNewFile()) {
                    logger.error("Unable to create snapshot file in directory {}", snapshotFile.getParentFile());
                    failed = true;
                    responseObserver.onError(new BackupException("Unable to create snapshot file"));
                    return;
                }

                logger.info("Recording temporary snapshot file {}", snapshotFile);
                snapshotStream = new RandomAccessFile(snapshotFile, "rw");
            }

            // Each non-empty chunk is written at the channel's current position, which advances
            // after the write, so chunks are appended in arrival order. An empty, unsuccessful
            // message does nothing.
            if (!value.getData().isEmpty()) {
                snapshotStream.getChannel().write(value.getData().asReadOnlyByteBuffer());
            } else if (value.getSuccess()) {
                // The file is closed before it is applied.
                snapshotStream.close();
                String snapshotFileName = snapshotFile.getName();
                // The UUID text contains no dots, so for a name like <uuid>.ext the part before
                // the first dot is the UUID passed to applySnapshot.
                String name = snapshotFileName.substring(0, snapshotFileName.indexOf("."));
                recoveryService.applySnapshot(name, snapshotOptions);
                onSnapshotRestored.run();
                responseObserver.onNext(SnapshotResponse.newBuilder()
                    .setStatus(SnapshotResponse.Status.HAS_SNAPSHOT)
                    .setFingerprint(requireFingerprint ? fingerprintSupplier.get() : "")
                    .build());
            }
        } catch (Exception e) {
            logger.error("Exception occurred during replication", e);
            // The exception is passed to the client as it is, not mapped to a gRPC Status.
            failed = true;
            responseObserver.onError(e);
        }
    }

    @Override
    public void onError(Throwable t) {
        logger.error("Error occurred during state replication: ", t);
        // Cleanup runs only once the first message was handled. It closes the file quietly and
        // deletes it, and it does not signal the response observer.
        if (isInit.get()) {
            if (snapshotStream != null) {
                try {
                    snapshotStream.close();
                } catch (IOException ignored) {
                }
            }

            if (snapshotFile != null && snapshotFile.exists()) {
                snapshotFile.delete();
            }
        }
    }

    @Override
    public void onCompleted() {
        // By now a successful transfer has already been applied, so the file is removed before the
        // response stream is completed.
        if (snapshotStream != null) {
            try {
                snapshotStream.close();
            } catch (IOException ignored) {
            }
        }
        if (snapshotFile != null && snapshotFile.exists()) {
            String name = snapshotFile.getName();
            snapshotFile.delete();
            logger.info("Cleaned up temporary snapshot file {}", name);
        }
        if (!failed) {
            responseObserver.onCompleted();
        }
    }
}
