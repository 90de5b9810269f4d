/*
 * Streams one snapshot to several nodes and collects each node's failure.
 * replicateAndValidateSnapshot calls replicate for each node in turn and records failures in a
 * sorted map, so one failed node does not stop the others. replicate keeps one channel per node in
 * channels, so later calls to the same node reuse the connection until shutdown closes them all.
 * The response observer keeps the node's last answer and completes the future only when the node
 * ends the call, and that future is what the sender waits on.
 */
package com.zenvatra.forest.clustermanagement;

import com.google.protobuf.GraphDBByteString;
import com.zenvatra.forest.recovery.SnapshotReplicationRequest;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.ConfigServiceGrpc;
import com.zenvatra.graphdb.raft.grpc.SnapshotData;
import com.zenvatra.graphdb.raft.grpc.SnapshotResponse;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a snapshot to the replicateState call of each given node, one node after the other: the
 * metadata with the options the node applies it with, the file in messages of at most the message
 * size, then an empty message that ends it. Each node's answer is waited for, up to the
 * replication timeout of the options, and its fingerprint is checked when the request asks for it.
 * The nodes that failed are reported together.
 */
public class SnapshotCatchupService {

    private static final Logger logger = LoggerFactory.getLogger(SnapshotCatchupService.class);

    /**
     * The property is given in KB and multiplied by 1024, so a setting of 64 gives data messages
     * of at most 65536 bytes.
     */
    private static final int MESSAGE_SIZE = Config.getPropertyAsInt("graphdb.raft.rpc.message.size", ClusterGroup.MESSAGE_SIZE_KB_DEFAULT) * 1024;

    /**
     * Keyed by the node address, which is used directly as the gRPC target; computeIfAbsent on
     * this map builds at most one channel per node.
     */
    private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();

    public void replicateAndValidateSnapshot(List<String> nodes, SnapshotReplicationRequest request, @Nullable String expectedFingerprint)
            throws ClusterStateException, IOException {
        Map<String, String> failures = new TreeMap<>();
        for (String node : nodes) {
            try {
                SnapshotResponse response = replicate(node, request);
                // The node's fingerprint is compared only when the request requires one; otherwise
                // any answer counts as success.
                if (request.isRequireFingerprint() && !Objects.equals(expectedFingerprint, response.getFingerprint())) {
                    failures.put(node, "Mismatching fingerprint after the snapshot was applied.");
                }
            } catch (ExecutionException | TimeoutException e) {
                // An ExecutionException wraps the Throwable the node passed to onError, so it is
                // unwrapped to report the node's own message; a timeout has nothing to unwrap.
                Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                logger.error("Could not replicate the snapshot to {}", node, cause);
                failures.put(node, "Could not replicate the snapshot: " + cause.getMessage());
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, but the loop still goes on to the
                // remaining nodes.
                Thread.currentThread().interrupt();
                failures.put(node, "Interrupted while replicating the snapshot.");
            }
        }
        // Every node has been tried by this point; an empty node list ends here with no exception.
        if (!failures.isEmpty()) {
            throw new ClusterStateException(failures);
        }
    }

    private SnapshotResponse replicate(String node, SnapshotReplicationRequest request)
            throws IOException, ExecutionException, TimeoutException, InterruptedException {
        File snapshot = request.getSnapshot();
        SnapshotOptions options = request.getOptions();
        CompletableFuture<SnapshotResponse> answer = new CompletableFuture<>();
        // A client call's request observer is a ClientCallStreamObserver, and the cast gives
        // access to isReady for flow control. The three callbacks below run on gRPC threads, not
        // on the sending thread.
        ClientCallStreamObserver<SnapshotData> stream = (ClientCallStreamObserver<SnapshotData>) ConfigServiceGrpc
                .newStub(channels.computeIfAbsent(node, target -> ManagedChannelBuilder.forTarget(target).usePlaintext().build()))
                .replicateState(new StreamObserver<>() {
                    // Holds the last answer the node sent, or null if the node ended the call
                    // without sending one.
                    private SnapshotResponse response;

                    @Override
                    public void onNext(SnapshotResponse value) {
                        response = value;
                    }

                    @Override
                    public void onError(Throwable t) {
                        answer.completeExceptionally(t);
                    }

                    @Override
                    public void onCompleted() {
                        answer.complete(response);
                    }
                });
        String name = snapshot.getName();
        // The first message carries the metadata, and the format is the file extension with its
        // dot ("backup.tar" gives ".tar"), so the snapshot file name must contain a dot.
        stream.onNext(SnapshotData.newBuilder().setMeta(SnapshotData.NullableSnapshotMeta.newBuilder()
                .setMetadata(SnapshotData.SnapshotMeta.newBuilder()
                        .setFormat(name.substring(name.lastIndexOf('.')))
                        .setSize(snapshot.length())
                        .setRequireFingerprint(request.isRequireFingerprint())
                        .setApplyRepositoriesData(options.isWithRepositoryData())
                        .setApplySystemData(options.isWithSystemData())
                        .setApplyClusterData(options.isWithClusterData())
                        .setCleanData(options.isCleanDataDir())
                        .setCleanClusterData(options.isRemoveCluster()))).build());
        try (InputStream in = new FileInputStream(snapshot)) {
            byte[] chunk;
            // readNBytes returns a full chunk except at the end of the file, and an empty array
            // ends the loop. A 150 KB file sent in 64 KB messages goes out as 64, 64 and 22 KB; an
            // empty file sends no data messages at all.
            while ((chunk = in.readNBytes(MESSAGE_SIZE)).length > 0) {
                // the node takes the next message only once it took the previous ones
                while (!stream.isReady() && !answer.isDone()) {
                    // Polls every millisecond. Checking answer.isDone stops the wait once the node
                    // has already failed or finished.
                    Thread.sleep(1);
                }
                stream.onNext(SnapshotData.newBuilder().setData(GraphDBByteString.wrap(chunk)).build());
            }
        } catch (IOException e) {
            // Ends the call with the error so the node stops waiting for data. The IOException is
            // not caught per node, so the remaining nodes are not tried.
            stream.onError(e);
            throw e;
        }
        // A message with success set marks the end of the data. Half-closing the stream then lets
        // the node send its answer and complete the future.
        stream.onNext(SnapshotData.newBuilder().setSuccess(true).build());
        stream.onCompleted();
        Integer timeout = options.getReplicationTimeoutMs();
        // With no timeout set, the wait has no limit.
        return timeout == null ? answer.get() : answer.get(timeout, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // Shuts down each cached channel at once, without waiting for calls still running.
        channels.values().forEach(ManagedChannel::shutdownNow);
    }
}
