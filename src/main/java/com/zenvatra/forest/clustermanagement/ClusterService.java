/*
 * Coordinates the life of a Raft replication cluster from this node, and answers the same requests
 * when another node sends them over gRPC. The node that receives a create, add, replace or remove
 * request works in a fixed order. It collects a RemoteNodeState from every listed node through
 * getNodeState and rejects problems with connectivity, license, security, encryption, URLs and
 * fingerprints. It then streams snapshots to nodes that need data, creates or updates the local
 * replication cluster, and multicasts the config so peers run the same path with replication off.
 * Shared state: serverInitialized gates status answers, cachedNodeStateForClusterCreation and
 * snapshotRestoreCompleted let repeated state queries reuse one repository pass and are cleared by
 * the endClusterCreation methods, and observers are attached whenever a cluster object exists.
 */
package com.zenvatra.forest.clustermanagement;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenvatra.GraphDBConfigParameters;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.forest.recovery.RecoveryService;
import com.zenvatra.forest.recovery.SnapshotReplicationRequest;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.cluster.observer.grpc.ObserverRegistration;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.RaftException;
import com.zenvatra.graphdb.raft.grpc.AvailabilityRequest;
import com.zenvatra.graphdb.raft.grpc.ClusterConfigOptions;
import com.zenvatra.graphdb.raft.grpc.ConfigResponse;
import com.zenvatra.graphdb.raft.grpc.ConfigServiceGrpc;
import com.zenvatra.graphdb.raft.grpc.GroupConfig;
import com.zenvatra.graphdb.raft.grpc.NodeInfo;
import com.zenvatra.graphdb.raft.grpc.NodeInfoRequest;
import com.zenvatra.graphdb.raft.grpc.RemoteNodeState;
import com.zenvatra.graphdb.raft.grpc.ReplicateSnapshotRequest;
import com.zenvatra.graphdb.raft.grpc.ReplicateSnapshotResponse;
import com.zenvatra.graphdb.raft.grpc.RepositoryInfo;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.SnapshotData;
import com.zenvatra.graphdb.raft.grpc.SnapshotOptionsForNewNodes;
import com.zenvatra.graphdb.raft.grpc.SnapshotResponse;
import com.zenvatra.graphdb.raft.grpc.StatusResponse;
import com.zenvatra.graphdb.raft.observe.RaftObserver;
import com.zenvatra.graphdb.raft.storage.LogEntry;
import com.zenvatra.graphdb.raft.storage.TransactionLog;
import com.zenvatra.graphdb.recovery.BackupException;
import com.zenvatra.graphdb.recovery.SnapshotOptions;
import com.zenvatra.license.License;
import com.zenvatra.license.LicenseRegistry;
import com.zenvatra.raft.GraphDBReplicationCluster;
import com.zenvatra.raft.NodeStatus;
import com.zenvatra.raft.RpcMulticastService;
import com.zenvatra.raft.config.ClusterConfig;
import com.zenvatra.raft.config.ClusterConfigService;
import com.zenvatra.raft.config.ClusterGroupProperties;
import com.zenvatra.raft.config.ClusterRequest;
import com.zenvatra.raft.config.ClusterSecondaryConfig;
import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.PersistedRepositoryState;
import com.zenvatra.trree.config.OWLIMSailConfig;
import com.zenvatra.trree.config.OWLIMSailSchema;
import com.zenvatra.trree.entitypool.impl.storage.encryption.EncryptionConfiguration;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryConfig;
import com.zenvatra.trree.sdk.impl.PluginManager;

import io.grpc.Deadline;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.buf.HexUtils;
import org.eclipse.rdf4j.query.UpdateExecutionException;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.sail.config.SailImplConfig;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Acts as the gRPC ConfigService server (the overridden addConfig, addConfigOnNewNodes,
 * removeConfig, replicateSnapshot, getNodeInfo and getNodeState) while also calling the same
 * service on peers through rpcMulticastService. Spring calls setApplicationContext to register
 * RaftObserver beans, injects the publisher, and delivers PropertyChangedEvent to
 * onApplicationEvent.
 */
@Service
@SuppressWarnings({"CPD-START", "ResultOfMethodCallIgnored"})
public class ClusterService extends ConfigServiceGrpc.ConfigServiceImplBase implements ApplicationListener<PropertyChangedEvent>, ApplicationContextAware, ApplicationEventPublisherAware {

    private static final Logger logger = LoggerFactory.getLogger(ClusterService.class);

    public static final String CREATED_MESSAGE = "Cluster was successfully created.";
    // removeConfig sends this text back on success, and generateMessagesFromResponseMap matches it
    // verbatim to map it to NODE_SUCCESSFULLY_REMOVED_MESSAGE, so editing it changes how remote
    // replies are reported.
    public static final String DELETED_ON_NODE_MESSAGE = "Cluster was deleted on this node.";
    public static final String ALREADY_EXISTS_MESSAGE = "Cluster already exists. The operation cannot be executed.";
    public static final String NOT_CREATED_MESSAGE = "Cluster was not created.";
    public static final String NOT_DELETED_MESSAGE = "Cluster was not deleted.";

    public static final String ALREADY_IN_CLUSTER_MESSAGE = "Node is already part of another cluster. The operation cannot be executed.";
    public static final String OUTDATED_TX_LOG_CLUSTER_MESSAGE = "Node has outdated transaction log and could not be added to the cluster. Please remove the transaction log.";
    // Also matched verbatim in generateMessagesFromResponseMap, and used as the per-node value
    // whenever a peer cannot be reached by getNodesState or getNodeInfos.
    public static final String NO_CONNECTION_MESSAGE = "There is no connection to the current node. The operation cannot be executed.";
    public static final String RESTRICTED_MESSAGE = "There is no license set on the current node. The operation cannot be executed.";
    public static final String NO_CLUSTER_MESSAGE = "Node is not part of the cluster. The operation cannot be executed.";
    public static final String CAN_NOT_DELETE_CLUSTER_MESSAGE = "Node is processing another transaction log operation. Cluster was not deleted.";
    public static final String NODE_SUCCESSFULLY_ADDED_MESSAGE = "Node was successfully added in the cluster.";
    public static final String NODE_SUCCESSFULLY_REMOVED_MESSAGE = "Node was successfully removed from the cluster.";
    public static final String NODE_SUCCESSFULLY_REMOVED_NO_CONNECTION_MESSAGE = "Node was successfully removed from the cluster, but its cluster config file was not deleted locally as there is no connection to it.";

    // Read from configuration in seconds, defaulting to 600 (10 minutes); used as the gRPC
    // deadline for addConfig, addConfigOnNewNodes, removeConfig, getNodeState and getNodeInfo
    // calls.
    private static final long CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS = Config.getPropertyAsLong("graphdb.cluster.sync.timeoutS", TimeUnit.MINUTES.toSeconds(10));

    // Default 10800 seconds (3 hours), the deadline for asking one follower to stream catch-up
    // snapshots to new nodes, which can carry whole repositories.
    private static final long CATCH_UP_NEW_NODES_TIMEOUT_SECONDS = Config.getPropertyAsLong("graphdb.cluster.catchup.snapshot.replication.timeoutS", TimeUnit.HOURS.toSeconds(3));

    // Default 1800 seconds (30 minutes): the wall-clock limit that waitForNodeToGoInSync keeps
    // polling once a second before giving up.
    private static final long CATCH_UP_FOLLOWER_SYNC_TIMEOUT_SECONDS = Config.getPropertyAsLong("graphdb.cluster.catchup.follower.sync.timeoutS", TimeUnit.MINUTES.toSeconds(30));
    // Lower bound, default 1.0, for a non-negative transaction log threshold in
    // validateGroupProperties; negative values bypass it.
    private static final float TRANSACTION_LOG_THRESHOLD_MIN_SIZE=Config.getPropertyAsFloat("graphdb.cluster.transaction.log.threshold.min.size",1.0f);
    // Written into every SnapshotOptions by tryReplicateState before the options are grouped, so
    // it takes part in deciding which nodes share a snapshot.
    public static final int REPLICATION_TIMEOUT_MS = 20_000;
    // Per-address value put by callPeersByHttpAddress when a peer's /protocol endpoint gives no
    // answer within the wait.
    public static final String UNABLE_TO_CALL_PEER = "Unable to call peer node";

    // Serves both as a message and as a marker: handleExecutionException scans replies for this
    // exact text to decide that catch-up replication failed.
    public static final String FOLLOWER_FAILED_TO_REPLICATE_CATCHUP_SNAPSHOT = "Follower failed to replicate snapshot to the new nodes.";

    public static final String NOT_ALL_NODES_ARE_IN_SYNC_ERROR_MESSAGE = "Not all nodes are in sync to replicate config update.";
    public static final String HEARTBEAT_INTERVAL_GREATER_THAN_ELECTION_MIN_TIMEOUT_ERROR = "Heartbeat interval must be less than election min timeout.";
    public static final String HEARTBEAT_INTERVAL_SIZE_ERROR_MESSAGE = "Heartbeat interval must be at least 100 ms.";
    public static final String ELECTION_MIN_TIMEOUT_SIZE_ERROR_MESSAGE = "Election min timeout must be at least 1000 ms.";
    public static final String ELECTION_RANGE_TIMEOUT_SIZE_ERROR_MESSAGE = "Election range timeout must be at least 1000 ms.";
    public static final String MESSAGE_SIZE_LESS_THAN_1KB_ERROR_MESSAGE = "Message size must be must be at least 1 kb.";
    public static final String VERIFICATION_TIMEOUT_SIZE_ERROR_MESSAGE = "Verification timeout must be at least 100 ms.";
    public static final String TRANSACTION_LOG_MAXIMUM_SIZE_LESS_THAN_1GB_ERROR_MESSAGE = "Transaction log maximum size must be at least 1 GB or a negative number if we do not want to automatically trigger the truncation of the transaction log.";
    public static final String BATCH_UPDATE_LESS_THAN_100MS_ERROR_MESSAGE = "Batch update interval must be at least 100 ms.";

    // Added by validateReplaceNodesConfigGroupMembershipUpdate when the count of removed nodes
    // reaches round(n / 2.0) of the current group.
    public static final String REMOVING_TOO_MANY_NODES_ERROR_MESSAGE = "Removed nodes should be less than half of the nodes in the cluster group.";
    public static final String CLUSTER_GROUP_MIN_SIZE_ERROR_MESSAGE = "Cluster group must consist of at least two nodes.";

    public static final String UNIQUE_NODES_IN_NEW_GROUP = "Nodes in new config should be unique nodes.";
    public static final String LEADER_SHOULD_NOT_BE_ADDED = "Could not use leader node's address as added node's address.";

    // Used when this node still holds a replication cluster whose config does not list it; only a
    // forced delete proceeds.
    public static final String FORBIDDEN_OPERATION_DELETE_MESSAGE = "Forbidden operation, this node was part of another cluster and needs to be replaced. You could forcefully delete the cluster group.";

    public static final String FORBIDDEN_OPERATION_REPLACE_NODES_MESSAGE = "Forbidden operation, this node was part of another cluster and needs to be replaced.";

    private final SemanticDataManagement semanticDataManagement;

    private final RecoveryService recoveryService;

    // Built in initialize, so it is null until Spring runs that method; it resolves peers through
    // the current location's ClusterConfigService and returns results through a transformer
    // function.
    private RpcMulticastService<ConfigServiceGrpc.ConfigServiceFutureStub> rpcMulticastService;


    // Created in initialize; tryReplicateState hands it each snapshot file together with the
    // target addresses and the expected fingerprint.
    private SnapshotCatchupService catchupService;
    // Set once by onApplicationEvent when locations are initialized; before that the status
    // methods return placeholder answers and getNodeInfo and getNodeState reply UNAVAILABLE.
    private volatile boolean serverInitialized = false;
    // A copy-on-write set, so onApplicationEvent and setObservers can iterate it while
    // addClusterObserver adds entries; duplicates are ignored by set semantics.
    private final Set<RaftObserver> observers = new CopyOnWriteArraySet<>();

    // Injected by Spring through setApplicationEventPublisher; the notify methods do nothing while
    // it is null.
    private ApplicationEventPublisher publisher;
    // node state computed during cluster creation, reused while the creation is in progress or after a snapshot restore
    private volatile RemoteNodeState cachedNodeStateForClusterCreation = null;



    // Set by the callback given to SnapshotReplicationObserver when replicateState finishes
    // restoring a snapshot. While true, getBasicNodeInfo may return the cached state, and the
    // repository pass and plugin wait return early; the endClusterCreation methods and
    // addConfigOnNewNodes reset it.
    private volatile boolean snapshotRestoreCompleted = false;

    @Autowired
    public ClusterService(final SemanticDataManagement semanticDataManagement, RecoveryService recoveryService) {
        this.semanticDataManagement = semanticDataManagement;
        this.recoveryService = recoveryService;
    }

    // Runs after construction, before any peer call: every replicate, delete and state request
    // goes through the multicast service built here, whose worker threads are named
    // cluster-config-N and whose stubs are future stubs.
    @PostConstruct
    public void initialize() {
        rpcMulticastService = RpcMulticastService.<ConfigServiceGrpc.ConfigServiceFutureStub>builder()
            .setLogger(logger)
            .setThreadPattern("cluster-config-%d")
            .setClusterConfigServiceProvider(this::getClusterConfigService)
            .build(ConfigServiceGrpc::newFutureStub);
        catchupService = new SnapshotCatchupService();
    }

    // Stops both helpers created in initialize; calls that use them afterwards go to stopped
    // executors.
    public void shutdown() {
        rpcMulticastService.shutdown();
        catchupService.shutdown();
    }

    // Reads the flag from the current location's ClusterConfigService, which throws when there is
    // no current location.
    public boolean isClusterEnabled() {
        return getClusterConfigService().isClusterEnabled();
    }

    // UNKNOWN until locations are initialized; after that the state reflects whether an in-memory
    // replication cluster object exists, not whether a config file is present.
    public ClusterState getClusterState() {
        if (!serverInitialized) {
            return ClusterState.UNKNOWN;
        } else {
            return semanticDataManagement.getCurrentLocation().getReplicationCluster() == null
                    ? ClusterState.DISABLED
                    : ClusterState.ENABLED;
        }
    }

    @Nullable
    public ClusterConfig getClusterConfig() {
        if (serverInitialized && isClusterEnabled()) {
            return getClusterConfigService().fetchClusterConfig();
        }
        return null;
    }

    // Client-streaming endpoint that receives snapshot chunks from the node forming or growing the
    // cluster. The observer gets three things: a callback that marks the restore complete so later
    // state queries can reuse the cache, the recovery service to restore into, and a supplier that
    // computes this node's fingerprint from an accurate state pass.
    public StreamObserver<SnapshotData> replicateState(StreamObserver<SnapshotResponse> responseObserver) {
        logger.info("Replicating state before joining cluster group");
        return new SnapshotReplicationObserver(() -> snapshotRestoreCompleted = true,
                recoveryService, responseObserver,
                () -> computeNodeFingerprint(getBasicNodeInfo(true)));
    }


    // Refuses while a backup or restore runs, then truncates through the replication cluster;
    // getReplicationClusterOrThrow fails when this node has no cluster.
    public void truncateClusterLog() throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        checkIfApplyingBackup(messages, "truncate cluster log");
        semanticDataManagement.getCurrentLocation()
                .getReplicationClusterOrThrow()
                .truncateLog();
    }

    // Collects every problem instead of stopping at the first. Example: nodes [a, a] where a is
    // this node passes the size check and the membership check but fails the uniqueness check,
    // because the TreeSet shrinks to one entry. With null nodes only the size error appears, since
    // the other node checks are skipped.
    public List<String> validateConfig(ClusterRequest clusterConfig) {
        List<String> messages = new LinkedList<>();
        if (clusterConfig.getNodes() == null || clusterConfig.getNodes().size() < 2) {
            messages.add(CLUSTER_GROUP_MIN_SIZE_ERROR_MESSAGE);
        }
        // The creating node must list its own external RPC address exactly as Config reports it; a
        // different spelling of the same host fails here.
        if (clusterConfig.getNodes() != null && !clusterConfig.getNodes().contains(getCurrentRPCAddress()) ) {
            messages.add("The node which creates the group should be part of the group. This node's external RPC address is: " +
                    getCurrentRPCAddress());
        }
        messages.addAll(validateGroupProperties(clusterConfig.getHeartbeatInterval(), clusterConfig.getElectionMinTimeout(),clusterConfig.getElectionRangeTimeout(),clusterConfig.getMessageSizeKB(),clusterConfig.getVerificationTimeout(),clusterConfig.getTransactionLogMaximumSizeGB(),clusterConfig.getBatchUpdateInterval()));
        // Duplicates are detected by exact string equality in the TreeSet, so addresses differing
        // only in case count as distinct.
        if(clusterConfig.getNodes() != null && new TreeSet<>(clusterConfig.getNodes()).size()<clusterConfig.getNodes().size()){
            messages.add("Cluster group must consist of unique nodes.");
        }

        return messages;
    }

    // Returns one error per address in removedNodes that is absent from currentConfigNodes; an
    // empty result means all are present, and a repeated address yields repeated messages.
    public List<String> validateRemovedNodesExistInGroup(List<String> removedNodes, List<String> currentConfigNodes) {
        List<String> errorMessages = new ArrayList<>();
        for (String removedNodeAddress : removedNodes) {
            if(!currentConfigNodes.contains(removedNodeAddress)) {
                errorMessages.add("Node " + removedNodeAddress + " is not in the current cluster group");
            }
        }
        return errorMessages;
    }

    // Exact string match on the HTTP address; returns the RPC address of the first match, or null
    // when no node has that HTTP address.
    public String getRPCAddressFromConfig(String nodeHttpAddress, ClusterConfig config) {
        return config.getNodes().stream().filter(node -> nodeHttpAddress.equals(node.getHttpAddress()))
                .map(NodeInfo::getRpcAddress)
                .findFirst()
                .orElse(null);
    }

    // Structural problems are returned as messages, but an unreachable member makes
    // checkClusterConfigUpdateOnNodes throw instead of adding a message.
    public List<String> validateConfigGroupMembershipUpdate(ClusterConfig clusterConfig) throws ClusterStateException {
        List<String> messages = new LinkedList<>();

        validateUniqueNodesInGroup(clusterConfig, messages);
        checkClusterConfigUpdateOnNodes(clusterConfig.streamRpcNodes().collect(Collectors.toList()));

        return messages;
    }

    // Majority rule with half rounded up: for n = 5, round(2.5) = 3, so removing 3 fails and 2 is
    // allowed; for n = 4 or n = 3, the limit is 2, so only one node may be replaced.
    public List<String> validateReplaceNodesConfigGroupMembershipUpdate(ClusterConfig currentConfig, ClusterConfig newConfig,
                                                                  List<String> removedNodes, List<String> addedNodes) throws ClusterStateException {
        List<String> messages = new LinkedList<>();
        if ((removedNodes.size() >= Math.round(currentConfig.getNodes().size() / 2.0))) {
            messages.add(REMOVING_TOO_MANY_NODES_ERROR_MESSAGE);
        }
        validateUniqueNodesInGroup(newConfig, messages);
        validateLeaderReplacesItself(addedNodes, messages);
        // Reachability is checked against the current group's nodes, not the proposed one, because
        // the new nodes are not members yet.
        checkClusterConfigUpdateOnReplaceNodes(currentConfig.streamRpcNodes().collect(Collectors.toList()));
        return messages;
    }

    // Adding this node's own RPC address as a replacement node is rejected; the message calls this
    // the leader's address.
    private void validateLeaderReplacesItself(List<String> addedNodes, List<String> messages) {
        if(addedNodes.contains(getCurrentRPCAddress())) {
            messages.add(LEADER_SHOULD_NOT_BE_ADDED);
        }
    }

    // Uniqueness is by RPC address. Example: [a, b, a] gives the set {a, b}, which passes the
    // two-node minimum but is smaller than three entries, so UNIQUE_NODES_IN_NEW_GROUP is added;
    // [a, a] adds both errors.
    private void validateUniqueNodesInGroup(ClusterConfig newConfig, List<String> messages) {
        Set<String> uniqueNodesInNewConfig = newConfig.getNodes().stream().map(NodeInfo::getRpcAddress).collect(Collectors.toSet());
        if (uniqueNodesInNewConfig.size() < 2) {
            messages.add(CLUSTER_GROUP_MIN_SIZE_ERROR_MESSAGE);
        }
        if (uniqueNodesInNewConfig.size() < newConfig.getNodes().size()) {
            messages.add(UNIQUE_NODES_IN_NEW_GROUP);
        }
    }

    /**
     * Check if there are enough nodes to perform operations
     */
    private void checkClusterConfigUpdateOnReplaceNodes(List<String> nodes) throws ClusterStateException {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationClusterOrThrow();
        Map<String, StatusResponse> groupStatus = replicationCluster.getGroupStatus();
        Map<String, String> messages = new TreeMap<>();

        if (groupStatus.keySet()
                .stream()
                .anyMatch(address -> nodes.contains(address) &&
                        StatusResponse.Status.NO_CONNECTION == groupStatus.get(address).getStatus())) {
            // Fills messages with one NO_CONNECTION_MESSAGE entry for each disconnected address
            // before the decision, so the exception carries all of them.
            Map<String, StatusResponse> errorNodes = filterNotConnectedNodes(groupStatus, messages);

            if (errorNodes.size() >= Math.round(nodes.size() / 2.0)) {
                throw new ClusterStateException(messages);
            }
        }

    }

    @NotNull
    private static Map<String, StatusResponse> filterNotConnectedNodes(Map<String, StatusResponse> groupStatus, Map<String, String> messages) {
        Map<String, StatusResponse> errorNodes = groupStatus.entrySet()
                .stream()
                .filter(e -> e.getValue().getStatus() == StatusResponse.Status.NO_CONNECTION)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        messages.putAll(errorNodes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e ->
                NO_CONNECTION_MESSAGE)));
        return errorNodes;
    }

    // Each check is independent, so one call can return several messages. Example: heartbeat 1500
    // with election minimum 1000 gives both the ordering error and nothing for size, while
    // heartbeat 50 gives the size error. A threshold of -1 disables truncation and passes; 0.5
    // fails with the default minimum of 1.0.
    public List<String> validateGroupProperties(int heartbeatInterval, int electionMinTimeout, int electionRangeTimeout, int messageSizeKB, int verificationTimeout,float transactionLogTruncationThreshold,int batchUpdateInterval) {
        List<String> messages = new ArrayList<>();
        if (heartbeatInterval >= electionMinTimeout) {
            messages.add(HEARTBEAT_INTERVAL_GREATER_THAN_ELECTION_MIN_TIMEOUT_ERROR);
        }
        if (heartbeatInterval < 100) {
            messages.add(HEARTBEAT_INTERVAL_SIZE_ERROR_MESSAGE);
        }
        if (electionMinTimeout < 1000) {
            messages.add(ELECTION_MIN_TIMEOUT_SIZE_ERROR_MESSAGE);
        }
        if (electionRangeTimeout < 1000) {
            messages.add(ELECTION_RANGE_TIMEOUT_SIZE_ERROR_MESSAGE);
        }
        if (messageSizeKB < 1) {
            messages.add(MESSAGE_SIZE_LESS_THAN_1KB_ERROR_MESSAGE);
        }
        if (verificationTimeout < 100) {
            messages.add(VERIFICATION_TIMEOUT_SIZE_ERROR_MESSAGE);
        }
        if (transactionLogTruncationThreshold < TRANSACTION_LOG_THRESHOLD_MIN_SIZE && transactionLogTruncationThreshold >= 0) {
            messages.add(TRANSACTION_LOG_MAXIMUM_SIZE_LESS_THAN_1GB_ERROR_MESSAGE);
        }
        if(batchUpdateInterval<100){
            messages.add(BATCH_UPDATE_LESS_THAN_100MS_ERROR_MESSAGE);
        }

        return messages;
    }

    // Stricter than the replace-nodes check: a single disconnected node among those listed throws,
    // with messages naming every disconnected node in the group status.
    public void checkClusterConfigUpdateOnNodes(List<String> nodes) throws ClusterStateException {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationClusterOrThrow();
        Map<String, StatusResponse> groupStatus = replicationCluster.getGroupStatus();
        Map<String, String> messages = new TreeMap<>();
        if(groupStatus.keySet()
                .stream()
                .anyMatch(address -> nodes.contains(address) &&
                        StatusResponse.Status.NO_CONNECTION == groupStatus.get(address).getStatus())) {
            filterNotConnectedNodes(groupStatus, messages);
            throw new ClusterStateException(messages);
        }
    }

    /**
     * Create cluster and add nodes
     *
     * @param clusterConfig cluster configuration
     * @param replicate     whether to replicate the state and the config to the other nodes
     * @return map with nodes status
     * @throws ClusterStateException when any node has connectivity problems or when fingerprints are mismatching due different data
     */
    public Map<String, String> createCluster(ClusterConfig clusterConfig, boolean replicate) throws ClusterStateException {
        // Fails before anything else when the current location is missing, so the finally block
        // always has a location to clear.
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        try {
            // Marks creation in progress on the repository manager; getBasicNodeInfo relies on
            // that flag to reuse the cached state. endClusterCreation in the finally block clears
            // the flag and the cache on every exit.
            startClusterCreation(semanticLocation);
            Map<String, String> messages = new TreeMap<>();
            checkIfApplyingBackup(messages, "create cluster");
            // The initiating node has no checksum yet, so one is derived from nodes and
            // repositories. A peer called through addConfig receives it in the request, so only
            // the repository pass runs there. The result is cached for later state queries.
            cachedNodeStateForClusterCreation = computeChecksumAndPerformRepoPass(clusterConfig);
            // The list includes this node, so the map holds its own reply as well, and each node
            // is asked to check that it can reach all others.
            Map<String, RemoteNodeState> nodesState = getNodesState(clusterConfig.streamRpcNodes().collect(Collectors.toList()));
            // Passing true deletes any partial local cluster before throwing, so a failed creation
            // leaves no cluster behind.
            handleNoConnectionToNode(messages, nodesState, true);
            handleSecurityMismatch(nodesState);
            handleEncryptionMismatch(nodesState);
            handleRestrictedNodes(messages, nodesState);
            // Endpoints reported by the nodes replace the configured HTTP addresses first, so the
            // URL check that follows sees what each node actually serves.
            updateRemoteHttpAddresses(clusterConfig, nodesState);
            handleMisconfiguredURLOnNode(messages, clusterConfig, nodesState);
            // Only the initiating node replicates. Peers that reach this method through addConfig
            // receive data from it and must not send snapshots back.
            if (replicate) {
                semanticDataManagement.removeObsoleteClusterLocations(clusterConfig);
                Map<String, SnapshotOptions> replicationOptions = new HashMap<>();
                // users and settings go to all other nodes
                replicateSecuritySettings(nodesState, replicationOptions, Collections.emptyList());
                handleDifferentRepositories(messages, nodesState, true, replicationOptions);
                tryReplicateState(messages, replicationOptions);
            }

            // At this point the cluster may not exist yet, so the config can be null; passing true
            // forces the metadata comparison anyway.
            handleDifferentRepositoriesMetadata(messages, nodesState, getClusterConfig(), true);

            handleDifferentRepositoriesEncryption(messages, nodesState, getClusterConfig(), true);

            // Rejects nodes that belong to a cluster with a different initial checksum; this runs
            // before the local cluster is created.
            handleClusterFoundOnNode(messages, nodesState, clusterConfig.getInitialStateChecksum());
            semanticLocation.createReplicationCluster(clusterConfig);
            // Observers registered earlier are attached to the new cluster object, since
            // addClusterObserver could not attach them while no cluster existed.
            setObservers(semanticLocation);

            // Channel ids assigned by the transaction log are written into the config before it is
            // sent, so peers receive the same channel per repository.
            recordRepositoryChannelsToConfig(clusterConfig);

            // send the config only if the cluster data and repo data were replicated
            if (replicate) {
                // Peers run addConfig, which creates the cluster on their side with replication
                // off.
                Map<String, ConfigResponse> configResponse = replicateConfig(clusterConfig.streamRpcNodes().collect(Collectors.toList()), clusterConfig);
                messages.putAll(configResponse.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMessage())));
                // Any peer failure triggers a forced, replicated delete and throws, so a partly
                // created cluster is torn down.
                handleFailureToReplicateConfig(configResponse);
            }
            // This node's own success entry is added only after all peers accepted the config.
            messages.put(getCurrentRPCAddress(), CREATED_MESSAGE);
            notifyClusterCreated();
            return messages;
        } finally {
            endClusterCreation(semanticLocation);
        }
    }

    // Returns early when every configured HTTP address is identical and no external URL is set.
    // Otherwise it requires every reported endpoint to equal the first and their count to equal
    // the configured node count. Example: three distinct endpoints give a frequency of 1 against
    // 3, so each endpoint is probed over HTTP and any unreachable one throws. getFirst throws
    // NoSuchElementException on an empty node list.
    private void handleMisconfiguredURLOnNode(Map<String, String> messages, ClusterConfig clusterConfig, Map<String, RemoteNodeState> nodesState) throws ClusterStateException {
        List<String> peersExternalUrls = nodesState.values().stream().map(remoteNodeState -> remoteNodeState.getNodeStatus().getEndpoint()).toList();
        List<String> nodesHttps = clusterConfig.getNodes().stream().map(NodeInfo::getHttpAddress).toList();
        boolean sameUrl = Collections.frequency(nodesHttps, nodesHttps.getFirst()) == nodesHttps.size();
        // all nodes share the same HTTP address and no external URL is configured
        if (sameUrl && Config.getExternalUrl() == null) {
            return;
        }
        boolean isAllRight = Collections.frequency(peersExternalUrls, peersExternalUrls.getFirst()) == nodesHttps.size();
        if (!isAllRight) {
            messages.putAll(callPeersByHttpAddress(peersExternalUrls));
        }
        if (!messages.isEmpty()) {
            logger.error(messages.toString());
            // Throws when the shared map has any entry, including entries put by the HTTP probes.
            throw new  ClusterStateException(messages);
        }
    }

    // Sends a GET to each endpoint plus /protocol and waits up to 30 seconds for the body; any
    // HTTP status counts as reachable, and only execution, interruption or timeout failures mark a
    // peer. URI.create throws IllegalArgumentException on a malformed URL, which is not caught
    // here.
    private Map<String, String> callPeersByHttpAddress(List<String> peersExternalUrls) {
        Map<String, String> messages = new HashMap<>();

        HttpClient httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(60)).build();

        for (String externalUrl : peersExternalUrls) {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(externalUrl + "/protocol"))
                        .timeout(Duration.ofMinutes(1))
                        .header("Accept", "application/json")
                        .GET()
                        .build();
                CompletableFuture<String> response = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .thenApply(HttpResponse::body);

                // The 30-second wait is shorter than the one-minute request timeout, so it is the
                // wait that decides when a slow peer fails.
                response.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                logger.error("Unable to call peer {}", externalUrl, e);
                messages.put(externalUrl, UNABLE_TO_CALL_PEER);
            }
        }

        return messages;
    }


    /**
     * Updates the HTTP addresses in the cluster configuration with the current node's external URL
     * and the endpoints reported by the other nodes.
     */
    private void updateRemoteHttpAddresses(ClusterConfig clusterConfig, Map<String, RemoteNodeState> nodesState) {
        List<NodeInfo> nodes = clusterConfig.getNodes();
        Map<String, NodeInfo> nodeMapping = nodes.stream().collect(Collectors.toMap(NodeInfo::getRpcAddress, Function.identity()));
        nodeMapping.computeIfPresent(getCurrentRPCAddress(), (address, info) -> NodeInfo.newBuilder(info).setHttpAddress(Config.getExternalUrl(null)).build());

        nodesState.forEach((rpcAddress, state) -> {
            nodeMapping.computeIfPresent(rpcAddress, (address, info) -> NodeInfo.newBuilder(info).setHttpAddress(state.getNodeStatus().getEndpoint()).build());
        });

        clusterConfig.setNodes(new ArrayList<>(nodeMapping.values()));
    }

    /**
     * Attaches the registered observers to the replication cluster
     */
    private void setObservers(SemanticLocation semanticLocation) {
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationClusterOrThrow();
        observers.forEach(replicationCluster::addClusterObserver);
    }

    private void handleFailureToReplicateConfig(Map<String, ConfigResponse> replicateResponse) throws ClusterStateException {
        long failureCount = replicateResponse.values()
                .stream().filter(configResponse -> !configResponse.getSuccess())
                .count();
        if (failureCount > 0) {
            // The +1 counts this node in the total, for example "2 of 4" when two of three peers
            // failed.
            logger.warn("Cluster config replication failed for {} of {} nodes. Deleting cluster...", failureCount, replicateResponse.size()+1);
            // Replicated and forced, so the delete does not stop at unreachable or failing nodes.
            deleteCluster(true, true);

            TreeMap<String, String> clusterDeletionCause = new TreeMap<>(replicateResponse.entrySet()
                    .stream()
                    .filter(entry -> !entry.getValue().getSuccess())
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMessage())));

            logger.warn("Cluster removal completed with: {}", clusterDeletionCause);
            throw new ClusterStateException(clusterDeletionCause);
        }
    }

    // Compares fingerprint strings per node. A remote with an empty string has no repositories, so
    // it is queued to receive data rather than flagged. Example: local "repo1abc" against remote
    // "" queues the remote; against "repo1xyz" it is a mismatch. With null replicationOptions, as
    // in updateProperties, empty nodes are errors too.
    private void handleDifferentRepositories(Map<String, String> messages, Map<String, RemoteNodeState> nodesState, boolean shouldDeleteClusterOnError,
                                             @Nullable Map<String, SnapshotOptions> replicationOptions) throws ClusterStateException {
        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
        String currentNodeFingerprint = computeNodeFingerprint(currentNodeInfo);
        Map<String, String> nodeFingerprints = nodesState.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> computeNodeFingerprint(entry.getValue())));
        boolean differentFingerprint = false;
        HashMap<String, String> emptyNodes = new HashMap<>();
        for (Map.Entry<String, String> nodeEntry : nodeFingerprints.entrySet()) {
            if (!currentNodeFingerprint.equals(nodeEntry.getValue())) {
                if (nodeEntry.getValue().isEmpty()) {
                    emptyNodes.put(nodeEntry.getKey(), differentRepositoriesMessage(currentNodeInfo, nodesState.get(nodeEntry.getKey()), "fingerprints"));
                    continue;
                }
                differentFingerprint = true;
                messages.put(nodeEntry.getKey(), differentRepositoriesMessage(currentNodeInfo, nodesState.get(nodeEntry.getKey()), "fingerprints"));
            }
        }

        // Empty nodes are added to the messages only when the call fails, so a success leaves them
        // out of the result.
        if (differentFingerprint || (replicationOptions == null && !emptyNodes.isEmpty())) {
            if (shouldDeleteClusterOnError) {
                deleteCluster(false, false);
            }
            messages.putAll(emptyNodes);
            throw new ClusterStateException(messages);
        }

        if (!emptyNodes.isEmpty()) {
            for (String address : emptyNodes.keySet()) {
                // peer nodes with empty repositories get the repository and cluster data
                replicationOptions.computeIfAbsent(address, k -> new SnapshotOptions()).setWithRepositoryData(true).setWithClusterData(true);
            }
        }
    }

    // Lists the union of repository ids from both nodes, not only the differing ones. Example:
    // local [a, b] and remote [b, c] give "Mismatching fingerprints with repositories a, b, c."
    private String differentRepositoriesMessage(RemoteNodeState currentNodeInfo, RemoteNodeState remoteNodeInfo, String repoInfo) {
        List<RepositoryInfo> currentNodeReposList = currentNodeInfo.getRepositoriesList();
        List<RepositoryInfo> remoteNodeReposList = remoteNodeInfo.getRepositoriesList();

        List<String> mismatchedRepos = Stream.concat(currentNodeReposList.stream(), remoteNodeReposList.stream())
                .map(RepositoryInfo::getRepository)
                .distinct()
                .collect(Collectors.toList());

        return "Mismatching " + repoInfo + " with" + (mismatchedRepos.size() == 1 ? " repository " : " repositories ") +
                String.join(", ", mismatchedRepos) + ".";
    }

    @VisibleForTesting
    protected String computeNodeFingerprint(RemoteNodeState state) {
        List<RepositoryInfo> list = state.getRepositoriesList();
        return list.stream()
                .sorted(Comparator.comparing(RepositoryInfo::getRepository))
                .map(info -> info.getRepository() + info.getFingerprint())
                .collect(Collectors.joining());
    }

    // Needs the cluster created first, because channel ids come from its transaction log. Only
    // repositories without a channel are filled, and the config is persisted only when at least
    // one changed.
    private void recordRepositoryChannelsToConfig(ClusterConfig config) throws ClusterStateException {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationCluster();
        if (replicationCluster == null) {
            throw new ClusterStateException(Collections.singletonMap(getCurrentRPCAddress(), NOT_CREATED_MESSAGE));
        }
        boolean updated = false;
        ClusterGroup clusterGroup = replicationCluster.getClusterGroup();
        TransactionLog transactionLog = clusterGroup.getTransactionLog();
        for (ClusterConfig.RepoInfo repoInfo : config.getInitialRepositories()) {
            if (repoInfo.getChannel() == null) {
                int channel = transactionLog.getChannelId(repoInfo.getRepositoryId());
                repoInfo.setChannel(channel);
                updated = true;
            }
        }
        if (updated) {
            getClusterConfigService().recordClusterGroup(config);
        }
    }

    /**
     * Remote node has cluster but is not part of our group
     */
    private void handleClusterFoundOnNode(Map<String, String> messages, Map<String, RemoteNodeState> remoteNodeStates, String initialStateChecksum) throws ClusterStateException {

        String currentRPCAddress = getCurrentRPCAddress();
        if (remoteNodeStates.entrySet()
                .stream()
                .anyMatch(entry -> entry.getValue().getAlreadyInCluster() &&
                        !entry.getKey().equals(currentRPCAddress) &&
                        !Objects.equals(initialStateChecksum, entry.getValue().getClusterId()))) {
            for (Map.Entry<String, RemoteNodeState> nodeEntry : remoteNodeStates.entrySet()) {
                if (nodeEntry.getValue().getAlreadyInCluster() &&
                        !nodeEntry.getKey().equals(currentRPCAddress)) {
                    messages.put(nodeEntry.getKey(), ALREADY_IN_CLUSTER_MESSAGE);
                }
            }
            deleteCluster(false, false);
            throw new ClusterStateException(messages);
        }
    }


    // A node counts as failing when its status is NO_CONNECTION or any peer report it carries is
    // inaccessible. Every node gets an entry: NO_CONNECTION_MESSAGE for failing ones and
    // NOT_CREATED_MESSAGE for the rest.
    private void handleNoConnectionToNode(Map<String, String> messages, Map<String, RemoteNodeState> groupStatus,
                                          boolean shouldDeleteClusterOnError) throws ClusterStateException {
        if (groupStatus.values()
                .stream()
                .anyMatch(statusResponse -> isNoConnectionToNode(statusResponse) ||
                        hasBadPeerConnectivity(statusResponse))) {
            messages.putAll(groupStatus.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> !isNoConnectionToNode(entry.getValue()) && !hasBadPeerConnectivity(entry.getValue()) ?
                                NOT_CREATED_MESSAGE :
                                NO_CONNECTION_MESSAGE)));
            // During creation the partial cluster is deleted. Otherwise the stored config is
            // reapplied to the local cluster, and requireNonNull throws if clustering is disabled.
            if (shouldDeleteClusterOnError) {
                deleteCluster(false, false);
            } else {
                ClusterConfig currentConfig = Objects.requireNonNull(getClusterConfig());
                SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
                semanticLocation.updateReplicationCluster(currentConfig);

            }
            throw new ClusterStateException(messages);
        }
    }

    // Compares master key fingerprints as strings. When encryption is not configured,
    // buildNodeStatusHeader leaves the protobuf field at its empty default, so two unencrypted
    // nodes match while encrypted and unencrypted nodes differ.
    private void handleEncryptionMismatch(Map<String, RemoteNodeState> nodesState) throws ClusterStateException {
        Map<String, String> messages = new HashMap<>();
        RemoteNodeState currentState = getBasicNodeInfo(true);
        for (Map.Entry<String, RemoteNodeState> stateEntry : nodesState.entrySet()) {
            String localFingerprint = currentState.getMasterKeyFingerprint();
            String remoteFingerprint = stateEntry.getValue().getMasterKeyFingerprint();
            if (!localFingerprint.equals(remoteFingerprint)) {
                messages.put(stateEntry.getKey(), " node master key fingerprint " +
                        remoteFingerprint + " does not match the master key fingerprint " + localFingerprint
                        + " on node "
                        + getCurrentRPCAddress());
            }

        }
        if (!messages.isEmpty()) {
            throw new ClusterStateException(messages);
        }
    }

    // Both checks always run, so one exception can carry messages about both security settings.
    private void handleSecurityMismatch(Map<String, RemoteNodeState> nodesState) throws ClusterStateException {
        Map<String, String> messages = new HashMap<>();
        boolean hasSecurityEnabledMismatch = checkSecurityEnabledMismatch(nodesState, messages);
        boolean hasAlterSecurityMismatch = checkAlterSecurityMismatch(nodesState, messages);

        if(!hasSecurityEnabledMismatch && !hasAlterSecurityMismatch) {
            return;
        }

        throw new ClusterStateException(messages);
    }

    // The explicit graphdb.auth.security.enabled property wins when present; otherwise
    // security.enabled decides, defaulting to false.
    private boolean resolveIsSecured() {
        String securityEnabled = Config.getProperty("graphdb.auth.security.enabled");
        if (securityEnabled != null) {
            return Boolean.parseBoolean(securityEnabled);
        }
        return Config.getPropertyAsBoolean("security.enabled", false);
    }

    // True whenever the explicit property is set at all, whatever its value.
    private boolean canNotAlterSecurity() {
        return Config.getProperty("graphdb.auth.security.enabled") != null;
    }

    /**
     * Check both node and current security setting are ENABLED and put final message in the map.
     *
     * @return true if there is mismatch between SecurityEnabled one of the nodes
     */
    private boolean checkSecurityEnabledMismatch(Map<String, RemoteNodeState> nodesState, Map<String, String> messages) {
        boolean isLocalSecured = resolveIsSecured();

        Map<String, String> currentMessages = new HashMap<>();
        boolean hasMismatch = false;
        for (Map.Entry<String, RemoteNodeState> stateEntry : nodesState.entrySet()) {
            RemoteNodeState remoteState = stateEntry.getValue();
            if (isLocalSecured != remoteState.getIsSecured()) {
                hasMismatch = true;
            }
            if (!remoteState.getIsSecured()) {
                currentMessages.put(stateEntry.getKey(), "Mismatching security settings. Enable security on node");
            }
            if (!isLocalSecured) {
                currentMessages.put(getCurrentRPCAddress(), "Mismatching security settings. Enable security on node");
            }
            if (hasMismatch) {
                messages.putAll(currentMessages);
            }
        }
        return hasMismatch;
    }

    /**
     * Check both node and current can not alter security are ENABLED and put final message in the map.
     *
     * @return true if there is mismatch between canNotAlterSecurity one of the nodes
     */
    private boolean checkAlterSecurityMismatch(Map<String, RemoteNodeState> nodesState, Map<String, String> messages) {
        boolean canNotAlterSecurity = canNotAlterSecurity();

        Map<String, String> currentMessages = new HashMap<>();
        boolean hasMismatch = false;
        for (Map.Entry<String, RemoteNodeState> stateEntry : nodesState.entrySet()) {
            RemoteNodeState remoteState = stateEntry.getValue();
            if (canNotAlterSecurity != remoteState.getCanNotAlterSecurity()) {
                hasMismatch = true;
            }
            if (remoteState.getCanNotAlterSecurity()) {
                currentMessages.put(stateEntry.getKey(), "Mismatching security settings. Security on node can not be altered");
            }
            if (canNotAlterSecurity) {
                currentMessages.put(getCurrentRPCAddress(), "Mismatching security settings. Security on node can not be altered");
            }
            if (hasMismatch) {
                messages.putAll(currentMessages);
            }
        }
        return hasMismatch;
    }

    // The peer availability reports come from getNodeStateInternal, so this flags a node that
    // could not reach one of its peers even though this node reached it.
    private boolean hasBadPeerConnectivity(RemoteNodeState statusResponse) {
        return statusResponse.getPeerAvailabilityCount() > 0 && statusResponse.getPeerAvailabilityList().stream().anyMatch(peerAvailabilityReport -> !peerAvailabilityReport.getAccessible());
    }

    private boolean isNoConnectionToNode(RemoteNodeState statusResponse) {
        return StatusResponse.Status.NO_CONNECTION.equals(statusResponse.getNodeStatus().getStatus());
    }

    /**
     * Tries to replicate the config to all the known nodes in the cluster config
     *
     * @param config - cluster config
     * @return a map of node addresses to config responses
     */
    public Map<String, ConfigResponse> replicateConfig(List<String> destinationNodes, ClusterConfig config) {
        logger.info("Replicating cluster config to nodes: {}", destinationNodes);
        return rpcMulticastService.callPeersBlocking(destinationNodes,
                stub -> stub.withDeadlineAfter(CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .addConfig(buildConfigRequest(config)),
                this::getConfigResponses);
    }

    // Carries the full node list, group options, initial checksum, repositories with channels, and
    // observer registrations; receivers rebuild a ClusterConfig from it in setClusterGroupOptions.
    private GroupConfig buildConfigRequest(ClusterConfig config) {
        return GroupConfig.newBuilder()
                .addAllNodes(config.getNodes())
                .setClusterOptions(buildClusterOptions(config))
                .setInitChecksum(config.getInitialStateChecksum())
                .addAllRepositories(config.getInitialRepositories()
                        .stream()
                        .map(this::toRepositoryInfo)
                        .collect(Collectors.toList()))
                .addAllObserverRegistrations(config.getObserverRegistrations()
                        .stream()
                        .map(registration -> ObserverRegistration.newBuilder(registration).build())
                        .collect(Collectors.toList()))
                .build();
    }

    // Same as buildConfigRequest, except the node list contains only the nodes being removed;
    // removeConfig on the receiver checks that each of them is in its own group before deleting.
    private GroupConfig buildConfigRequestToDeleteGroupOnRemovedNodes(ClusterConfig config, List<String> nodesToDeleteGroupFrom) {
        return GroupConfig.newBuilder()
                .addAllNodes(config.getNodes().stream().filter(nodeInfo -> nodesToDeleteGroupFrom.contains(nodeInfo.getRpcAddress())).collect(Collectors.toList()))
                .setClusterOptions(buildClusterOptions(config))
                .setInitChecksum(config.getInitialStateChecksum())
                .addAllRepositories(config.getInitialRepositories()
                        .stream()
                        .map(this::toRepositoryInfo)
                        .collect(Collectors.toList()))
                .addAllObserverRegistrations(config.getObserverRegistrations()
                        .stream()
                        .map(registration -> ObserverRegistration.newBuilder(registration).build())
                        .collect(Collectors.toList()))
                .build();
    }

    private ClusterConfigOptions buildClusterOptions(ClusterConfig config) {
        return ClusterConfigOptions.newBuilder()
                .setMessageSize(config.getMessageSizeKB())
                .setElectionMinTimeout(config.getElectionMinTimeout())
                .setElectionRangeTimeout(config.getElectionRangeTimeout())
                .setHeartBeatInterval(config.getHeartbeatInterval())
                .setVerificationMs(config.getVerificationTimeout())
                .setTransactionLogMaximumSize(config.getTransactionLogMaximumSizeGB())
                .setBatchUpdateInterval(config.getBatchUpdateInterval())
                .build();
    }

    @NotNull
    private RepositoryInfo toRepositoryInfo(ClusterConfig.RepoInfo repoInfo) {
        return RepositoryInfo.newBuilder()
                .setRepository(repoInfo.getRepositoryId())
                .setChannel(repoInfo.getChannel() == null ? ClusterConfig.RepoInfo.NO_CHANNEL : repoInfo.getChannel())
                .build();
    }

    @NotNull
    private Map<String, ConfigResponse> getConfigResponses(Map<String, ListenableFuture<ConfigResponse>> futures) {
        Map<String, ConfigResponse> responseMap = new TreeMap<>();
        futures.forEach((peerAddress, future) -> {
            try {
                ConfigResponse response = Futures.getDone(future);
                responseMap.put(peerAddress, response);
            } catch (ExecutionException ee) {
                Status status = Status.fromThrowable(ee.getCause());
                String message = MoreObjects.toStringHelper(status)
                        .add("code", status.getCode().name())
                        .add("description", status.getDescription())
                        .add("cause", status.getCause() != null ? status.getCause().getMessage() : null)
                        .toString();
                responseMap.put(peerAddress, buildFailureConfigResponse(message));
            }
        });
        return responseMap;
    }

    @NotNull
    private Map<String, String> getSnapshotReplicationToNewNodesResponses(Map<String, ListenableFuture<ReplicateSnapshotResponse>> futures) {
        Map<String, String> messages = new TreeMap<>();
        futures.forEach((peerAddress, future) -> {
            try {
                ReplicateSnapshotResponse response = Futures.getDone(future);
                messages.putAll(response.getMessagesMap());
                logger.info("Snapshot replication to node {} succeeded.", peerAddress);
            } catch (ExecutionException ee) {
                messages.putAll(buildFailureReplicateSnapshotResponse(peerAddress, FOLLOWER_FAILED_TO_REPLICATE_CATCHUP_SNAPSHOT).getMessagesMap());
                logger.error("Snapshot replication to node {} failed: {}", peerAddress, ee.getCause().getMessage());
            }
        });
        return messages;
    }

    // All nodes except this one get system data. The addresses in nodesToSkip are added to the set
    // as well, so those nodes also receive users and settings.
    private void replicateSecuritySettings(Map<String, RemoteNodeState> nodesState, Map<String, SnapshotOptions> replicationOptions,
                                           List<String> nodesToSkip) {
        Set<String> otherNodes = new HashSet<>(nodesState.keySet());
        otherNodes.remove(getCurrentRPCAddress());
        otherNodes.addAll(nodesToSkip);
        logger.info("Replicating users and settings to nodes {} before adding them to the cluster", otherNodes);
        otherNodes.forEach(nodeAddress -> replicationOptions.computeIfAbsent(nodeAddress, k -> new SnapshotOptions()).setWithSystemData(true));
    }

    /**
     * Try to remove the cluster from all known nodes
     *
     * @return map with nodes status
     * @throws ClusterStateException when it looses the majority or any node does not have connectivity
     */
    public Map<String, String> deleteCluster(boolean replicate, boolean force) throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        checkIfApplyingBackup(messages, "delete cluster");

        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationCluster();

        // A node whose cluster config no longer lists it can only be cleared locally and with
        // force.
        if (isNodeNotInCurrentClusterConfig()) {
            return deleteClusterForcefullyIfNeeded(force, messages, semanticLocation);
        }
        verifyCurrentNodeTxLogIsNotLockedOrThrow(replicationCluster, messages);
        if (replicate) {
            checkIfNodeIsInClusterOrThrow(replicationCluster, messages);
            Map<String, StatusResponse> groupStatus = replicationCluster.getGroupStatus();
            // Without force, one unreachable member aborts before any node is asked to delete.
            handleDeleteWhenNodeNotReachable(force, messages, groupStatus);
            String leaderAddress = getLeaderAddress(groupStatus);
            // When this node is the leader, or no leader is known, the leader step is skipped and
            // the remaining nodes are called directly.
            if (StringUtils.isNotEmpty(leaderAddress) && !getCurrentRPCAddress().equals(leaderAddress)) {
                logger.info("Attempting to delete cluster");
                Map<String, ConfigResponse> stringConfigResponseMap = replicateDeleteOnNodes(List.of(leaderAddress));
                messages.putAll(stringConfigResponseMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMessage())));
                // Without force, a refusal by the leader stops the operation before followers are
                // asked to delete.
                if (!force) {
                    for (ConfigResponse response : stringConfigResponseMap.values()) {
                        if (!response.getSuccess()) {
                            throw new ClusterStateException(messages);
                        }
                    }
                }
            }
            // Followers are asked regardless of their answers; their messages are reported but
            // never cause a throw.
            Map<String, ConfigResponse> stringConfigResponseMap = replicateDeleteOnNodes(excludeLeaderAddress(groupStatus, leaderAddress));
            messages.putAll(stringConfigResponseMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMessage())));
        }
        // local removal of the cluster in memory and config
        semanticLocation.deleteReplicationCluster(true);
        messages.put(getCurrentRPCAddress(), DELETED_ON_NODE_MESSAGE);
        notifyClusterDeleted();
        return messages;
    }

    @NotNull
    private Map<String, String> deleteClusterForcefullyIfNeeded(boolean force, Map<String, String> messages, SemanticLocation semanticLocation) throws ClusterStateException {
        if (force) {
            semanticLocation.deleteReplicationCluster(true);
            messages.put(getCurrentRPCAddress(), DELETED_ON_NODE_MESSAGE);
            return messages;
        }
        messages.put(getCurrentRPCAddress(), FORBIDDEN_OPERATION_DELETE_MESSAGE);
        throw new ClusterStateException(messages);
    }

    // False when there is no cluster; otherwise asks the cluster whether this node appears in the
    // stored config.
    public boolean isNodeNotInCurrentClusterConfig() {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocation();
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationCluster();
        return replicationCluster != null && !replicationCluster.isNodeInConfig(getClusterConfig());
    }

    // With force this check is skipped. Without it, every node in the group gets
    // NO_CONNECTION_MESSAGE or NOT_DELETED_MESSAGE before the throw.
    private void handleDeleteWhenNodeNotReachable(boolean force, Map<String, String> messages, Map<String, StatusResponse> groupStatus) throws ClusterStateException {
        if (!force && groupStatus.values()
                .stream()
                .anyMatch(statusResponse -> StatusResponse.Status.NO_CONNECTION.equals(statusResponse.getStatus()))) {
            messages.putAll(groupStatus.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> StatusResponse.Status.NO_CONNECTION.equals(e.getValue().getStatus()) ?
                    NO_CONNECTION_MESSAGE :
                    NOT_DELETED_MESSAGE
            )));
            throw new ClusterStateException(messages);
        }
    }

    // Before initialization returns only this node's placeholder status. Otherwise it lists every
    // member with a non-null status, or just this node when it has no cluster.
    public List<NodeStatus> getGroupStatus() {
        if (!serverInitialized) {
            return Collections.singletonList(getNodeStatus());
        }
        List<NodeStatus> nodeStatusList = new LinkedList<>();
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocationOrThrow()
                .getReplicationCluster();
        if (replicationCluster == null) {
            nodeStatusList.add(getNodeStatus());
        } else {
            // Computed once and applied to every NodeStatus; it reads the authenticated user from
            // the HTTP context.
            boolean authenticatedFully = isAuthenticatedFully();
            replicationCluster.getGroupStatus().forEach((nodeAddress, statusResponse) -> {
                if (statusResponse != null) {
                    nodeStatusList.add(new NodeStatus(nodeAddress, statusResponse, authenticatedFully));
                }
            });
        }
        return nodeStatusList;
    }

    // Reports NO_CONNECTION before initialization and NO_CLUSTER when no cluster exists; both
    // placeholders use the configured external URL as the endpoint.
    public NodeStatus getNodeStatus() {
        boolean authenticatedFully = isAuthenticatedFully();
        if (!serverInitialized) {
            return new NodeStatus(getCurrentRPCAddress(),
                    StatusResponse.newBuilder()
                            .setEndpoint(Config.getExternalUrl(null))
                            .setStatus(StatusResponse.Status.NO_CONNECTION)
                            .build(), authenticatedFully);
        }
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocationOrThrow().getReplicationCluster();
        StatusResponse nodeStatus;
        if (replicationCluster == null) {
            nodeStatus = StatusResponse.newBuilder()
                    .setEndpoint(Config.getExternalUrl(null))
                    .setStatus(StatusResponse.Status.NO_CLUSTER)
                    .build();
        } else {
            nodeStatus = replicationCluster.getNodeStatus();
        }
        return new NodeStatus(getCurrentRPCAddress(), nodeStatus, authenticatedFully);
    }

    public String getCurrentRPCAddress() {
        return Config.getRPCAddress();
    }

    // Starts from a copy of the current config and overrides only the properties that are non-null
    // in the update; the node list is kept unchanged.
    public ClusterConfig generateNewConfig(ClusterGroupProperties updatePropertiesConfig, ClusterConfig currentConfig) {
        ClusterConfig newConfig = currentConfig.copy();
        if (updatePropertiesConfig.getElectionMinTimeout() != null) {
            newConfig.setElectionMinTimeout(updatePropertiesConfig.getElectionMinTimeout());
        }

        if (updatePropertiesConfig.getElectionRangeTimeout() != null) {
            newConfig.setElectionRangeTimeout(updatePropertiesConfig.getElectionRangeTimeout());
        }

        if (updatePropertiesConfig.getHeartbeatInterval() != null) {
            newConfig.setHeartbeatInterval(updatePropertiesConfig.getHeartbeatInterval());
        }

        if (updatePropertiesConfig.getMessageSizeKB() != null) {
            newConfig.setMessageSizeKB(updatePropertiesConfig.getMessageSizeKB());
        }

        if (updatePropertiesConfig.getVerificationTimeout() != null) {
            newConfig.setVerificationTimeout(updatePropertiesConfig.getVerificationTimeout());
        }

        if (updatePropertiesConfig.getTransactionLogMaximumSizeGB() != null) {
            newConfig.setTransactionLogMaximumSizeGB(updatePropertiesConfig.getTransactionLogMaximumSizeGB());
        }

        if (updatePropertiesConfig.getBatchUpdateInterval() != null) {
            newConfig.setBatchUpdateInterval(updatePropertiesConfig.getBatchUpdateInterval());
        }
        return newConfig;
    }

    /**
     * Try to update cluster properties on all known nodes.
     *
     * @param newConfig new cluster group config properties
     * @throws ClusterStateException when we failed to contact to nodes, it is in invalid state, or it fails to update the cluster properties
     * @throws IllegalArgumentException when the property update fails
     */
    public void updateProperties(ClusterConfig newConfig) throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        checkIfApplyingBackup(messages, "update cluster properties");
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocation();
        Map<String, RemoteNodeState> nodesState = getNodesState(newConfig.streamRpcNodes().collect(Collectors.toList()));
        handleNoConnectionToNode(messages, nodesState, false);
        handleRestrictedNodes(messages, nodesState);
        handleSecurityMismatch(nodesState);
        handleEncryptionMismatch(nodesState);
        handleMisconfiguredURLOnNode(messages, newConfig, nodesState);
        handleDifferentRepositories(messages, nodesState, false, null);
        GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationCluster();

        if (replicationCluster != null) {
            long updatedProperties = replicationCluster.updateProperties(newConfig.getProperties());
            if (updatedProperties > 0) {
                semanticLocation.updateReplicationCluster(newConfig);
                logger.info("Cluster properties successfully updated.");
            } else {
                logger.error("Failed to update cluster properties.");
                throw clusterConfigurationUpdateFailed();
            }
        } else {
            // Without a local cluster, the exception carries whatever messages the checks left,
            // which can be none.
            throw new ClusterStateException(messages);
        }
    }

    @NotNull
    private IllegalArgumentException clusterConfigurationUpdateFailed() {
        return new IllegalArgumentException("Cluster configuration update failed");
    }

    // Nodes report RESTRICTED from buildNodeStatusHeader when their license lacks the CLUSTER
    // capability; only the restricted nodes are listed.
    private void handleRestrictedNodes(Map<String, String> messages, Map<String, RemoteNodeState> groupStatus) throws ClusterStateException {
        if (groupStatus.values().stream().anyMatch(this::isNodeRestricted)) {
            messages.putAll(groupStatus.entrySet().stream().filter(entry -> isNodeRestricted(entry.getValue())).collect(Collectors.toMap(Map.Entry::getKey,
                    e -> RESTRICTED_MESSAGE)));
            throw new ClusterStateException(messages);
        }
    }

    private boolean isNodeRestricted(RemoteNodeState statusResponse) {
        return StatusResponse.Status.RESTRICTED.equals(statusResponse.getNodeStatus().getStatus());
    }

    // Asks each new node over RPC for its RPC and HTTP address, appends the answers after the
    // current nodes without removing duplicates, and throws when any node does not answer.
    public ClusterConfig generateNewConfigByAddingNodes(List<String> nodes, ClusterConfig currentConfig) throws ClusterStateException {
        ClusterConfig newConfig = currentConfig.copy();
        List<NodeInfo> newNodes = new ArrayList<>(newConfig.getNodes());
        newNodes.addAll(getNodeInfos(nodes));
        newConfig.setNodes(newNodes);
        return newConfig;
    }

    // Order: reject nodes that are also remote locations, prepare and replicate state and config
    // to the new nodes, then commit membership through raft. A negative raft result rolls back by
    // deleting the cluster on the new nodes and restoring the previous local config.
    public Map<String, String> addNodes(List<String> newNodes, ClusterConfig currentConfig, ClusterConfig newConfig) throws ClusterStateException {
        throwIfNodeIsALocation(newConfig);
        List<NodeInfo> nodeInfos = createClusterOnNewNodes(newNodes, newConfig, true, Collections.emptyList());
        logger.info("Attempting to add nodes to the cluster. Nodes: {}", newNodes);
        long addedNodes = addNodesInCluster(nodeInfos);

        if (addedNodes < 0) {
            logger.error("Failed to add nodes to cluster. Nodes: {}", newNodes);
            deleteClusterOnNodes(newNodes);
            semanticDataManagement.getCurrentLocation().updateReplicationCluster(currentConfig);
            throw clusterConfigurationUpdateFailed();
        }
        logger.info("Successfully added {} nodes to the cluster. Nodes: {}", addedNodes, newNodes);
        return generateMessagesForAddedNodes(newNodes);
    }

    // Matches installation ids: each configured HTTP address is lowercased before lookup, and each
    // location id is lowercased before the membership test. Throws on the first match.
    private void throwIfNodeIsALocation(ClusterConfig newConfig) {
        List<String> locationIds = semanticDataManagement.getGDBLocationsInstallationIds();
        Set<String> nodeAddresses = newConfig.getNodes().stream()
                        .map(n -> semanticDataManagement.fetchInstallationIdFromLocation(n.getHttpAddress().toLowerCase(Locale.ROOT)))
                        .collect(Collectors.toSet());
        for (String locationId : locationIds) {
            if (nodeAddresses.contains(locationId.toLowerCase(Locale.ROOT))) {
                throw new UpdateExecutionException(String.format("Trying to add a node that exist as a remote location. Remove the location %s and try again.", locationId));
            }
        }
    }

    // The primary node must not be a member of this cluster; a returned log index below 1 counts
    // as failure.
    public void   enableSecondaryClusterMode(ClusterSecondaryConfig config) {
        String primaryNode = config.getPrimaryNode();
        logger.info("Attempting to enable secondary mode cluster with primary nodes: {}", primaryNode);
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation().getReplicationClusterOrThrow();
        verifyNodeIsNotPartFromTheCurrentClusterOrThrow(primaryNode, replicationCluster);
        long index = replicationCluster.enableSecondaryClusterMode(NodeInfo.newBuilder().setRpcAddress(primaryNode).build(), config.getTag());
        if (index < 1) {
            throw new UpdateExecutionException("Could not enable cluster secondary mode");
        }
        logger.info("Successfully enabled secondary cluster mode");
    }

    public void disableSecondaryClusterMode() {
        logger.info("Attempting to disable secondary mode cluster");
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation().getReplicationClusterOrThrow();
        long index = replicationCluster.disableSecondaryClusterMode();
        if (index < 1) {
            throw new UpdateExecutionException("Could not disable cluster secondary mode");
        }
        logger.info("Successfully disabled secondary cluster mode");
    }

    // Returns false when the tag already exists; only logs, never throws for that case.
    public boolean addSecondaryTag(String tag){
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation().getReplicationClusterOrThrow();
        boolean added = replicationCluster.addTag(tag);
        if (added) {
            logger.info("Successfully added secondary cluster tag \"{}\"", tag);
        } else {
            logger.info("Failed to add secondary cluster tag \"{}\" as it already exists", tag);
        }
        return added;
    }

    // Returns false when the tag was not present.
    public boolean removeSecondaryTag(String tag) {
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation().getReplicationClusterOrThrow();
        boolean removed = replicationCluster.removeTag(tag);
        if (removed) {
            logger.info("Successfully removed secondary cluster tag \"{}\"", tag);
        } else {
            logger.info("Failed to remove secondary cluster tag \"{}\" as it doesn't exists", tag);
        }
        return removed;
    }

    private Map<String, String> generateMessagesForAddedNodes(List<String> nodes){
        Map<String, String> messages = new TreeMap<>();
        nodes.forEach(node -> messages.put(node, NODE_SUCCESSFULLY_ADDED_MESSAGE));
        return messages;
    }

    // Returns the raft result unchanged; callers treat a negative value as failure.
    protected long addNodesInCluster(List<NodeInfo> addedNodes) {
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation()
                .getReplicationClusterOrThrow();
        return replicationCluster.addNodes(addedNodes);
    }

    // Serves two callers. The node coordinating the change passes the added nodes with replication
    // on, so it validates, replicates through a follower, updates its config and sends the config
    // to the new nodes. A new node, through addConfigOnNewNodes, passes null with replication off,
    // so it creates its cluster locally and returns an empty list.
    @VisibleForTesting
    public List<NodeInfo> createClusterOnNewNodes(@Nullable List<String> addedNodes, ClusterConfig newConfig, boolean replication, @Nullable List<String> nodesToSkip) throws ClusterStateException {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        try {
            startClusterCreationForAddNode(semanticLocation);
            Map<String, String> messages = new TreeMap<>();
            checkIfApplyingBackup(messages, "create cluster on new nodes");
            // On a new node the checksum arrives in the request, so only the repository pass runs
            // and its state is cached while add-node is in progress.
            cachedNodeStateForClusterCreation = computeChecksumAndPerformRepoPass(newConfig);
            ClusterConfig currentConfig = getClusterConfig();
            createClusterIfNeeded(newConfig, currentConfig, semanticLocation);
            Map<String, RemoteNodeState> nodesState = getNodesState(newConfig.streamRpcNodes().collect(Collectors.toList()));
            // With null addedNodes every node counts as new.
            Map<String, RemoteNodeState> newNodesState = filterNewNodes(nodesState, addedNodes);
            handleProblematicNodeStates(newConfig, replication, messages, nodesState);
            if (replication) {
                handleReplication(newNodesState, nodesState, newConfig, currentConfig, messages, nodesToSkip);
            } else {
                setObservers(semanticLocation);
            }
            // Skipped when this node is replacing itself out of the group, so its local cluster is
            // not switched to a config that excludes it.
            if (replication && isCurrentNodePartOfTheNewClusterGroup(newConfig)) {
                semanticLocation.updateReplicationCluster(newConfig);
            }
            if (replication && addedNodes != null) {
                handleConfigReplication(addedNodes, newConfig, messages, currentConfig, semanticLocation);
            }
            List<NodeInfo> newNodeInfosFromConfig = getNewNodeInfosFromConfig(addedNodes, newConfig);
            notifyClusterCreated();
            return newNodeInfosFromConfig;

        } finally {
            endClusterCreationForAddNode(semanticLocation);
        }
    }

    // Copies the map before filtering, so the caller's full state map stays intact.
    private Map<String, RemoteNodeState> filterNewNodes(Map<String, RemoteNodeState> nodesState, @Nullable List<String> addedNodes) {
        HashMap<String, RemoteNodeState> newNodesState = new HashMap<>(nodesState);
        if (addedNodes != null) {
            newNodesState.keySet().retainAll(addedNodes);
        }
        return newNodesState;
    }

    // Order matters: nodes in foreign clusters are rejected first, then fingerprints decide the
    // data options. The flag is captured before system data is added, so it is true only when some
    // node received cluster or repository options. Then one follower streams the snapshots, and
    // metadata and encryption are checked only when repository or cluster data moved.
    private void handleReplication(Map<String, RemoteNodeState> newNodesState, Map<String, RemoteNodeState> nodesState, ClusterConfig newConfig, ClusterConfig currentConfig,
                                   Map<String, String> messages, @Nullable List<String> nodesToSkip) throws ClusterStateException {
        HashMap<String, SnapshotOptions> replicationOptions = new HashMap<>();

        handleClusterFoundOnReplacingNode(messages, nodesState, newConfig.getInitialStateChecksum());
        validateFingerprintsOnNewNodes(messages, newNodesState, replicationOptions, nodesToSkip);

        boolean isReplicatingRepoData = !replicationOptions.isEmpty();
        replicateSecuritySettings(newNodesState, replicationOptions, nodesToSkip);

        tryReplicateSnapshotFromFollowerOnNewNodes(messages, currentConfig, nodesState, replicationOptions, newConfig.getNodes(), nodesToSkip);

        if (isReplicatingRepoData) {
            handleDifferentRepositoriesMetadata(messages, newNodesState, currentConfig, false);

            handleDifferentRepositoriesEncryption(messages, newNodesState, currentConfig, false);

        }
    }

    // Sends the config to the added nodes. On any failure the cluster is removed from all added
    // nodes, and the local config is restored and the call fails only when a previous config
    // existed.
    private void handleConfigReplication(List<String> addedNodes, ClusterConfig newConfig, Map<String, String> messages, ClusterConfig currentConfig,
                                         SemanticLocation semanticLocation) throws ClusterStateException {
        Map<String, ConfigResponse> configResponse = replicateConfigOnNewNodes(addedNodes, newConfig);

        messages.putAll(configResponse.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMessage())));
        if (handleFailureToReplicateConfigOnAddedNodes(configResponse, addedNodes) && currentConfig != null) {
            semanticLocation.updateReplicationCluster(currentConfig);
            throw new ClusterStateException(messages);
        }
    }

    @NotNull
    private List<NodeInfo> getNewNodeInfosFromConfig(@Nullable List<String> addedNodes, ClusterConfig newConfig) {
        if (addedNodes != null) {
            List<NodeInfo> nodesToAdd = newConfig.getNodes().stream().filter(node -> addedNodes.contains(node.getRpcAddress())).collect(Collectors.toList());
            assert nodesToAdd.stream().allMatch(node -> StringUtils.isNotBlank(node.getHttpAddress()));
            return nodesToAdd;
        }
        return Collections.emptyList();
    }

    // A receiving node (replication off) deletes its cluster on a connectivity failure, and the
    // coordinator reapplies its stored config; addresses are updated before the URL check for the
    // same reason as in createCluster.
    private void handleProblematicNodeStates(ClusterConfig newConfig, boolean replication, Map<String, String> messages, Map<String, RemoteNodeState> nodesState) throws ClusterStateException {
        handleNoConnectionToNode(messages, nodesState, !replication);
        handleRestrictedNodes(messages, nodesState);
        handleSecurityMismatch(nodesState);
        handleEncryptionMismatch(nodesState);
        updateRemoteHttpAddresses(newConfig, nodesState);
        handleMisconfiguredURLOnNode(messages, newConfig, nodesState);
    }

    // Only a node without a cluster creates one here, records repository channels, and then
    // verifies that its own transaction log matches its repositories.
    private void createClusterIfNeeded(ClusterConfig newConfig, ClusterConfig currentConfig, SemanticLocation semanticLocation) throws ClusterStateException {
        if (currentConfig == null) {
            semanticLocation.createReplicationCluster(newConfig);
            recordRepositoryChannelsToConfig(newConfig);
            handleDifferentRepositoriesOnAddedNodes();
        }
    }

    private boolean isCurrentNodePartOfTheNewClusterGroup(ClusterConfig newConfig) {
        return newConfig.getNodes().stream()
                .map(NodeInfo::getRpcAddress)
                .collect(Collectors.toList())
                .contains(getCurrentRPCAddress());
    }

    @VisibleForTesting
    void validateFingerprintsOnNewNodes(Map<String, String> messages, Map<String, RemoteNodeState> newNodesState,
                                        Map<String, SnapshotOptions> replicationOptions, List<String> nodesToSkip) throws ClusterStateException {
        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
        String currentNodeFingerprint = computeNodeFingerprint(currentNodeInfo);
        Map<String, String> nodeFingerPrints = newNodesState.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> computeNodeFingerprint(entry.getValue())));

        List<String> nodesToRemove = new ArrayList<>();
        HashMap<String, String> emptyNodes = new HashMap<>();
        HashSet<String> nonEmptyNodes = new HashSet<>();
        boolean hasDiffFingerprint = processNodeFingerprints(nodeFingerPrints, newNodesState, nodesToSkip,
                currentNodeInfo, currentNodeFingerprint, messages, nodesToRemove, emptyNodes,
                nonEmptyNodes);

        for (String nodeToRemove : nodesToRemove) {
            newNodesState.remove(nodeToRemove);
        }

        if (hasDiffFingerprint) {
            messages.putAll(emptyNodes);
            throw new ClusterStateException(messages);
        }
        if (!emptyNodes.isEmpty()) {
            for (String address : emptyNodes.keySet()) {
                // peer nodes with empty repositories get the repository and cluster data
                replicationOptions.computeIfAbsent(address, k -> new SnapshotOptions()).setWithRepositoryData(true)
                        .setWithClusterData(true);
            }
        }
        if (!nonEmptyNodes.isEmpty()) {
            for (String address : nonEmptyNodes) {
                SnapshotOptions options = replicationOptions.computeIfAbsent(address, k -> new SnapshotOptions());
                options.setWithClusterData(true);
                // A node that already has data must not receive repository data; checked only with
                // JVM assertions enabled.
                assert !options.isWithRepositoryData() : "Not allowed to do data replication on none empty node: "+ address;
            }
        }

    }

    // A node in nodesToSkip is reported or logged and queued for removal, but it still goes
    // through the remaining checks. Once a mismatch is seen, later empty nodes are no longer
    // queued as empty; with a non-empty local fingerprint they are reported as mismatches. The
    // outcome can depend on map iteration order.
    private boolean processNodeFingerprints(Map<String, String> nodeFingerPrints,
                                            Map<String, RemoteNodeState> newNodesState, List<String> nodesToSkip,
                                            RemoteNodeState currentNodeInfo, String currentNodeFingerprint, Map<String, String> messages,
                                            List<String> nodesToRemove, Map<String, String> emptyNodes,
                                            Set<String> nonEmptyNodes) {
        boolean hasDiffFingerprint = false;
        for (Map.Entry<String, String> nodeEntry : nodeFingerPrints.entrySet()) {
            String nodeAddress = nodeEntry.getKey();
            String nodeFingerprint = nodeEntry.getValue();
            boolean isInCluster = newNodesState.get(nodeAddress).getAlreadyInCluster();
            boolean areFingerprintsEqual = checkIfFingerprintsAreEqual(currentNodeInfo, newNodesState.get(nodeAddress), currentNodeFingerprint, nodeFingerprint);
            if (nodesToSkip.contains(nodeAddress)) {
                if (!areFingerprintsEqual) {
                    messages.put(nodeAddress, differentRepositoriesMessage(currentNodeInfo, newNodesState.get(nodeAddress), "fingerprints"));
                    logger.error("Node {} should be with same or empty data in order to replace it", nodeAddress);
                } else {
                    logger.warn("Node {} is already part of the cluster", nodeAddress);
                }
                nodesToRemove.add(nodeAddress);
            }
            // A node already in a cluster is never treated as empty, even when it reports no
            // repositories.
            if (!isInCluster && !hasDiffFingerprint && nodeFingerprint.isEmpty()) {
                emptyNodes.put(nodeAddress, differentRepositoriesMessage(currentNodeInfo, newNodesState.get(nodeAddress), "fingerprints"));
                continue;
            }
            if (!areFingerprintsEqual) {
                hasDiffFingerprint = true;
                messages.put(nodeAddress, differentRepositoriesMessage(currentNodeInfo, newNodesState.get(nodeAddress), "fingerprints"));
                continue;
            }
            // Same data but no cluster id yet, so the node needs only cluster data.
            if (!currentNodeFingerprint.isEmpty() && newNodesState.get(nodeAddress).getClusterId().isEmpty()) {
                // node has the same data but no cluster yet
                nonEmptyNodes.add(nodeAddress);
            }
        }
        return hasDiffFingerprint;
    }

    // Outside a cluster it is plain string equality. In a cluster, the cluster ids must match
    // first. A node whose fingerprint differs is accepted when each of its repository fingerprints
    // equals the fingerprint in this node's transaction log at that repository's log index, which
    // lets a lagging member pass. Missing entries and entries on channel -4 are not compared.
    private boolean checkIfFingerprintsAreEqual(RemoteNodeState currentNodeInfo, RemoteNodeState remoteNodeState, String currentFingerprint, String remoteFingerprint) {
        if (remoteNodeState.getAlreadyInCluster()) {
            if (currentNodeInfo.getClusterId().equals(remoteNodeState.getClusterId())) {
                if(!currentFingerprint.equals(remoteFingerprint)) {
                    logger.warn("Fingerprint mismatch detected");
                    for (RepositoryInfo repoInfo : remoteNodeState.getRepositoriesList()) {
                        LogEntry entryAtIndex = semanticDataManagement.getCurrentLocationOrThrow().getReplicationClusterOrThrow().getClusterGroup().getTransactionLog().fetchLogEntry(repoInfo.getLogIndex());
                        if (entryAtIndex != null && entryAtIndex.getChannel() != -4) {
                            String fingerprintAtIndex = entryAtIndex.getFingerprint();
                            if (!fingerprintAtIndex.equals(repoInfo.getFingerprint())) {
                                logger.warn("Fingerprint mismatch detected for repository {} ", repoInfo.getRepository());
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return true;
            }
            return false;
        }

        return currentFingerprint.equals(remoteFingerprint);
    }

    // Addresses present in both lists go into nodesToSkip. An empty old list delegates to addNodes
    // and an empty new list to removeNodes. Otherwise the new nodes are prepared and raft
    // replaceNodes commits the change. On success the old nodes are told to delete their cluster,
    // and this node deletes its own when it was replaced.
    public Map<String, String> replaceNodes(List<String> newNodes, List<String> oldNodes, ClusterConfig currentConfig, ClusterConfig newConfig)
            throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        List<String> nodesToSkip = new ArrayList<>();
        boolean sameNodes = isAddressSame(newNodes, oldNodes, nodesToSkip);

        if (oldNodes.isEmpty()) {
            return addNodes(newNodes, currentConfig, newConfig);
        }
        if (newNodes.isEmpty()) {
            return removeNodes(oldNodes, currentConfig, newConfig);
        }

        if (sameNodes) {
            //If there are same nodes on the new and the old list we should not ask them for cluster deletion
            oldNodes.removeAll(nodesToSkip);
        }
        if (isNodeNotInCurrentClusterConfig()) {
            messages.put(getCurrentRPCAddress(), FORBIDDEN_OPERATION_REPLACE_NODES_MESSAGE);
            throw new ClusterStateException(messages);
        }
        List<NodeInfo> newNodeInfos = createClusterOnNewNodes(newNodes, newConfig, true, nodesToSkip);
        Map<String, String> deletedNodesMessages;
        try {
            List<NodeInfo> oldNodeInfos = getOldNodesInfos(oldNodes, currentConfig);
            logger.info("Starting node replacement process. Replacing {} nodes with {} new nodes.",
                    formatNodeInfoList(oldNodeInfos, nodesToSkip), formatNodeInfoList(newNodeInfos, Collections.emptyList()));
            long replacedNodes = replaceNodesInCluster(oldNodeInfos, newNodeInfos, nodesToSkip);
            if (replacedNodes < 0) {
                logger.error("Failed to update cluster configuration during node replacement.");
                deleteClusterOnNodes(newNodes);
                semanticDataManagement.getCurrentLocation().updateReplicationCluster(currentConfig);
                // This path throws IllegalArgumentException, which the UpdateExecutionException
                // handler below does not catch, so the rollback just above is the only one for it.
                throw clusterConfigurationUpdateFailed();
            } else {
                deletedNodesMessages = deleteClusterOnNodes(oldNodes);
                if (oldNodes.contains(getCurrentRPCAddress())) {
                    semanticDataManagement.getCurrentLocation().deleteReplicationCluster(false);
                }
            }
        } catch (UpdateExecutionException e) {
            logger.error("Failed to replace nodes due to: ", e);
            deleteClusterOnNodes(newNodes);
            semanticDataManagement.getCurrentLocationOrThrow().updateReplicationCluster(currentConfig);
            throw e;
        }
        return generateMessagesForReplacedNodes(newNodes, deletedNodesMessages);
    }

    // Starts from the deletion messages for the old nodes, then marks each new node as added,
    // overwriting any entry with the same address.
    private Map<String, String> generateMessagesForReplacedNodes(List<String> newNodes, Map<String, String> deletedNodesMessages) {
        Map<String, String> messages = new TreeMap<>(deletedNodesMessages);
        newNodes.forEach(node -> messages.put(node, NODE_SUCCESSFULLY_ADDED_MESSAGE));
        return messages;
    }

    private List<NodeInfo> getOldNodesInfos(List<String> oldNodes, ClusterConfig currentConfig) {
        return currentConfig.getNodes()
                .stream()
                .filter(nodeInfo -> oldNodes.contains(nodeInfo.getRpcAddress()))
                .collect(Collectors.toList());
    }

    private long replaceNodesInCluster(List<NodeInfo> oldNodesInfos, List<NodeInfo> newNodesInfos, List<String> nodesToSkip) {
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation().getReplicationClusterOrThrow();
        long replacedNodes = replicationCluster.replaceNodes(oldNodesInfos, newNodesInfos);
        if (replacedNodes >= 0) {
            logger.info("Successfully replaced {} nodes with {}.", formatNodeInfoList(oldNodesInfos, nodesToSkip),
                    formatNodeInfoList(newNodesInfos, Collections.emptyList()));
        } else {
            logger.error("Failed to add nodes {} in the cluster. ", formatNodeInfoList(newNodesInfos, Collections.emptyList()));
        }
        return replacedNodes;
    }

    // Uses only the first node of the current config that is not the config's external address and
    // that answered the state request, because of the break. If none qualifies, nothing is
    // replicated and no wait happens. After the follower reports, this blocks until the group is
    // in sync.
    private void tryReplicateSnapshotFromFollowerOnNewNodes(Map<String, String> messages, ClusterConfig currentConfig,
                                                            Map<String, RemoteNodeState> nodesState, Map<String, SnapshotOptions> replicationOptions,
                                                            List<NodeInfo> newNodes, List<String> nodesToSkip) throws ClusterStateException {
        for (NodeInfo nodeInfo : currentConfig.getNodes()) {
            if (currentConfig.getExternalAddress().getRpcAddress().equals(nodeInfo.getRpcAddress())) continue;
            // we only want to call Peer nodes from the current group.
            if (!nodesState.containsKey(nodeInfo.getRpcAddress())) continue;
            Map<String, String> messagesResponse = replicateSnapshotOnNewNodes(nodeInfo.getRpcAddress(), replicationOptions);
            handleExecutionException(messagesResponse);
            messages.putAll(messagesResponse);
            waitForNodeToGoInSync(nodeInfo.getRpcAddress(), newNodes, nodesToSkip);
            break;
        }
    }

    // Polls this node's sync view once a second until the deadline. With nodes to skip, it returns
    // as soon as all remaining non-skipped nodes are IN_SYNC. Without them, the follower must be
    // present and IN_SYNC and so must everyone else. An empty status map counts as in sync.
    // Interruption is rethrown wrapped in RuntimeException.
    private void waitForNodeToGoInSync(String node, List<NodeInfo> remainingNodes, List<String> nodesToSkip) throws ClusterStateException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(CATCH_UP_FOLLOWER_SYNC_TIMEOUT_SECONDS);
        while (System.currentTimeMillis() < deadline) {
            Map<String, String> nodeStatuses;
            if (CollectionUtils.isNotEmpty(nodesToSkip)) {
                ArrayList<NodeInfo> nodesNotSkipped = new ArrayList<>(remainingNodes);
                // ignore the nodes that are both removed and added on replace
                nodesNotSkipped.removeIf(nodeInfo -> nodesToSkip.contains(nodeInfo.getRpcAddress()));
                nodeStatuses = getRemainingNodesStatuses(nodesNotSkipped);
                if (allNodesAreInSync(nodeStatuses)) {
                    return;
                }
            } else {
                nodeStatuses = getRemainingNodesStatuses(remainingNodes);
            }
            if (nodeStatuses.containsKey(node) && RpcNodeClient.Status.IN_SYNC.name().equals(nodeStatuses.get(node)) && allNodesAreInSync(nodeStatuses)) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Map<String, String> errorMessages = new HashMap<>();
        errorMessages.put(node, NOT_ALL_NODES_ARE_IN_SYNC_ERROR_MESSAGE);
        throw new ClusterStateException(errorMessages);
    }

    // Filters this node's sync view to the given nodes; an empty list returns the whole view
    // unfiltered.
    private Map<String, String> getRemainingNodesStatuses(List<NodeInfo> remainingNodes) {
        Map<String, String> allNodesStatuses = getNodeStatus().getSyncStatus();
        if (remainingNodes.isEmpty()) {
            return allNodesStatuses;
        }
        List<String> addresses = remainingNodes.stream().map(NodeInfo::getRpcAddress).collect(Collectors.toList());
        return allNodesStatuses.entrySet().stream().filter(nodeStatus -> addresses.contains(nodeStatus.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // True for an empty map, because allMatch on no elements is true.
    private boolean allNodesAreInSync(Map<String, String> nodeStatuses) {
        return nodeStatuses.values().stream().allMatch(status -> RpcNodeClient.Status.IN_SYNC.name().equals(status));
    }


    // Throws on the first value equal to the catch-up marker, carrying all messages from the
    // reply.
    private void handleExecutionException(Map<String, String> messagesResponse) throws ClusterStateException {
        for (String message : messagesResponse.values()) {
            if (message.equals(FOLLOWER_FAILED_TO_REPLICATE_CATCHUP_SNAPSHOT)) {
                throw new ClusterStateException(messagesResponse);
            }
        }
    }

    /**
     * Creates a snapshot for each distinct set of options and replicates it to the nodes that need it.
     *
     * @param messages           where the failure messages are put, keyed by node address
     * @param replicationOptions the snapshot options per node address
     */
    private void tryReplicateState(Map<String, String> messages, Map<String, SnapshotOptions> replicationOptions) throws ClusterStateException {
        replicationOptions.forEach((address, options) -> options.setReplicationTimeoutMs(REPLICATION_TIMEOUT_MS));

        Map<SnapshotOptions, List<String>> groupedByOptions = replicationOptions.entrySet().stream()
                .collect(Collectors.groupingBy(
                        Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())
                ));

        //Prevent snapshots from building
        lockNode();

        try {
            for (Map.Entry<SnapshotOptions, List<String>> entry : groupedByOptions.entrySet()) {
                File snapshot = null;
                try {
                    List<String> nodeAddresses = entry.getValue();
                    SnapshotOptions options = entry.getKey();
                    logger.info("Creating a temporary {} to {} before adding them to the cluster", options.toHumanString(), nodeAddresses);
                    // Plugins are waited for only when clustering is enabled; the wait returns at
                    // once after a snapshot restore.
                    if (isClusterEnabled()) {
                        // Block here until all plugins are finished performing operations.
                        waitForPluginOperations(false);
                    }
                    snapshot = getRecoveryService().createSnapshot(UUID.randomUUID().toString(), options);
                    String expectedFingerprint = null;
                    // Only snapshots carrying repository data get an expected fingerprint from an
                    // accurate state pass; the others are sent with null and no fingerprint
                    // requirement.
                    if (options.isWithRepositoryData()) {
                        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
                        expectedFingerprint = computeNodeFingerprint(currentNodeInfo);
                    }
                    SnapshotReplicationRequest request = new SnapshotReplicationRequest(snapshot, options).setRequireFingerprint(options.isWithRepositoryData());
                    catchupService.replicateAndValidateSnapshot(nodeAddresses, request, expectedFingerprint);
                } catch (BackupException | IOException e) {
                    messages.putAll(entry.getValue().stream().collect(Collectors.toMap(Function.identity(), k -> "Could not replicate state")));
                    throw new ClusterStateException(messages, e);
                } finally {
                    // The temporary snapshot file is deleted whether the replication succeeded or
                    // failed.
                    if (snapshot != null && snapshot.exists() && snapshot.delete()) {
                        logger.info("Cleaned up temporary snapshot {}", snapshot);
                    }
                }
            }
        } finally {
            unlockNode();
        }
    }

    // Re-reads the cluster, so it does nothing when no cluster exists at unlock time.
    private void unlockNode() {
        if (semanticDataManagement.getCurrentLocation().getReplicationCluster() != null) {
            semanticDataManagement.getCurrentLocation().getReplicationCluster().getClusterGroup().unlockSnapshotBuild();
        }
    }

    // Does nothing when there is no cluster, as on a node that is creating its first cluster.
    private void lockNode() {
        if (semanticDataManagement.getCurrentLocation().getReplicationCluster() != null) {
            semanticDataManagement.getCurrentLocation().getReplicationCluster().getClusterGroup().lockSnapshotBuild();
        }
    }

    // Returns immediately when there is no config and no cluster is being created. Otherwise it
    // compares the encryption flag per repository name and skips repositories missing locally.
    // Collectors.toMap throws on duplicate local repository ids. It throws when the shared map
    // holds any entry after the scan.
    private void handleDifferentRepositoriesEncryption(Map<String, String> messages, Map<String, RemoteNodeState> nodesState,@Nullable ClusterConfig currentConfig,boolean isCreatingClusterOnInitNode)
            throws ClusterStateException {

        // If currentConfig is null, and we are not creating cluster on init node, return immediately
        if (currentConfig == null && !isCreatingClusterOnInitNode) {
            return;
        }

        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
        // cache the current node's repositories info by their names
        Map<String, RepositoryInfo> currentNodeRepoMap = currentNodeInfo.getRepositoriesList().stream()
                .collect(Collectors.toMap(RepositoryInfo::getRepository, repo -> repo));

        // Get the repositories of all nodes
        Map<String, List<RepositoryInfo>> nodesRepositories = nodesState.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getRepositoriesList()));

        nodesRepositories.forEach((nodeAddress, repositories) ->
                repositories.forEach(repository -> {
                    // Check if the repository exists in the current node's map and get the current repository
                    RepositoryInfo currentRepo = currentNodeRepoMap.get(repository.getRepository());
                    if (currentRepo != null && currentRepo.getIsEncryptionEnabled()!= repository.getIsEncryptionEnabled()) {
                        messages.put(nodeAddress, differentRepositoriesMessage(currentNodeInfo, nodesState.get(nodeAddress), "enabled encryption"));
                    }
                })
        );

        if (!messages.isEmpty()) {
            throw new ClusterStateException(messages);
        }
    }

    // Triggers only when some node's metadata is neither equal to this node's nor empty; empty
    // metadata alone is tolerated. Once triggered, every differing node, including empty ones, is
    // reported. Example: local "h1", A "", B "h2" triggers on B and reports both A and B.
    private void handleDifferentRepositoriesMetadata(Map<String, String> messages, Map<String, RemoteNodeState> nodesState,
                                                     @Nullable ClusterConfig currentConfig, boolean isCreatingClusterOnInitNode)
            throws ClusterStateException {
        if (currentConfig == null && !isCreatingClusterOnInitNode) {
            return;
        }
        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
        String currentNodeRepoMetadata = computeNodeRepoMetadata(currentNodeInfo);
        Map<String, String> nodesRepositoryMetadata = nodesState.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> computeNodeRepoMetadata(entry.getValue())));

        if (nodesRepositoryMetadata.values().stream()
                .anyMatch(Predicate.isEqual(currentNodeRepoMetadata).or(Predicate.isEqual("")).negate())) {
            nodesRepositoryMetadata.forEach((nodeAddress, metadata) -> {
                if (!currentNodeRepoMetadata.equals(metadata)) {
                    messages.put(nodeAddress, differentRepositoriesMetadataMessage(currentNodeInfo, nodesState.get(nodeAddress)));
                }
            });
            throw new ClusterStateException(messages);
        }
    }

    // Concatenates each repository's metadata hash in repository id order. Repositories described
    // without a live or persisted store add the protobuf default empty string.
    private String computeNodeRepoMetadata(RemoteNodeState state) {
        return state.getRepositoriesList().stream()
                .sorted(Comparator.comparing(RepositoryInfo::getRepository))
                .map(RepositoryInfo::getMetadata)
                .collect(Collectors.joining());
    }

    // Like differentRepositoriesMessage, it lists the union of repository ids from both nodes, and
    // it also logs the message as an error.
    private String differentRepositoriesMetadataMessage(RemoteNodeState currentNodeInfo, RemoteNodeState remoteNodeInfo) {
        List<String> mismatchedRepos = Stream.concat(currentNodeInfo.getRepositoriesList().stream(),
                        remoteNodeInfo.getRepositoriesList().stream())
                .map(RepositoryInfo::getRepository)
                .distinct()
                .collect(Collectors.toList());
        String message = "Mismatching namespaces with" + (mismatchedRepos.size() == 1 ? " repository " : " repositories ")
                + String.join(", ", mismatchedRepos) + ".";
        logger.error("Found mismatched repository metadata: {}", message);
        return message;
    }

    // Runs on a node that just received a cluster. A repository channel in the log with no local
    // repository means the log is outdated. Otherwise the last log entry of each repository
    // channel must carry the local fingerprint; a missing local repository yields null and
    // compares unequal. Either failure throws RaftException, which addConfigOnNewNodes reports as
    // OUTDATED_TX_LOG_CLUSTER_MESSAGE.
    private void handleDifferentRepositoriesOnAddedNodes() {
        RemoteNodeState currentNodeInfo = getBasicNodeInfo(true);
        GraphDBReplicationCluster replicationCluster = Objects.requireNonNull(semanticDataManagement.getCurrentLocationOrThrow().getReplicationCluster());
        TransactionLog transactionLog = replicationCluster.getClusterGroup().getTransactionLog();
        Map<String, Integer> transactionLogRepositories = transactionLog.getChannelIds();
        List<String> repositoriesInCurrentLocation = currentNodeInfo.getRepositoriesList().stream()
                .map(RepositoryInfo::getRepository)
                .collect(Collectors.toList());

        if (areRepositoriesInTransactionLogPresentedInCurrentLocation(transactionLogRepositories, repositoriesInCurrentLocation)) {
            logger.error(OUTDATED_TX_LOG_CLUSTER_MESSAGE);
            throw new RaftException(OUTDATED_TX_LOG_CLUSTER_MESSAGE);
        }
        Map<String, String> repositoriesFingerprints = currentNodeInfo.getRepositoriesList().stream()
                .collect(Collectors.toMap(RepositoryInfo::getRepository, RepositoryInfo::getFingerprint));

            Map<String, Boolean> repositoryComparedFingerprint = new HashMap<>();
            transactionLog.verifyLastChannelEntries(logEntry -> {
                if (isRepositoryChannel(logEntry.getChannel())) {
                    repositoryComparedFingerprint.put(logEntry.getRepository(),
                            logEntry.getFingerprint().equals(repositoriesFingerprints.get(logEntry.getRepository())));
                    if(!repositoryComparedFingerprint.get(logEntry.getRepository())){
                        logger.error("Fingerprint mismatch for repository {}", logEntry.getRepository());
                    }
                }
            });

            if(hasRepositoriesWithDifferentFingerprints(repositoryComparedFingerprint)) {
                throw new RaftException(OUTDATED_TX_LOG_CLUSTER_MESSAGE);
            }
    }

    // True when any compared repository has a false value.
    private boolean hasRepositoriesWithDifferentFingerprints(Map<String, Boolean> repositoryComparedFingerprint) {
        return repositoryComparedFingerprint.keySet().stream()
                .anyMatch(repo -> !repositoryComparedFingerprint.get(repo));
    }

    // Only positive channel ids count as repository channels here; other channels in the log are
    // ignored.
    private boolean areRepositoriesInTransactionLogPresentedInCurrentLocation(Map<String, Integer> transactionLogRepositories, List<String> repositoriesInCurrentLocation) {
        return transactionLogRepositories.keySet().stream()
                .anyMatch(repo -> isRepositoryChannel(transactionLogRepositories.get(repo)) &&
                        !repositoriesInCurrentLocation.contains(repo));

    }

    // A null channel would fail with NullPointerException on unboxing.
    private boolean isRepositoryChannel(Integer transactionLogChannel) {
        return transactionLogChannel > 0;
    }

    // On any failure, the cluster is deleted on every added node, including those that accepted,
    // and true is returned so the caller can restore its config.
    private boolean handleFailureToReplicateConfigOnAddedNodes(Map<String, ConfigResponse> replicateResponse, List<String> addedNodes) throws ClusterStateException {
        long failureCount = replicateResponse.values()
                .stream().filter(configResponse -> !configResponse.getSuccess())
                .count();
        if (failureCount > 0) {
            logger.warn("Cluster config replication failed for {} of {} nodes. Deleting cluster...", failureCount, replicateResponse.size()+1);
            Map<String, String> deleteResponse = deleteClusterOnNodes(addedNodes);
            logger.warn("Cluster removal completed with: {}", deleteResponse);
            return true;
        }
        return false;
    }

    /**
     * Used to remove the cluster from the provided nodes
     *
     * @param destinationNodes - list of all destination nodes to send the request to
     * @return map with the node address as key and the result message as value
     */
    public Map<String, String> deleteClusterOnNodes(List<String> destinationNodes) throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        checkIfNodeIsInClusterOrThrow(semanticLocation.getReplicationCluster(), messages);

        try {
            Map<String, ConfigResponse> stringConfigResponseMap = replicateDeleteOnNodes(destinationNodes);
            messages = generateMessagesFromResponseMap(stringConfigResponseMap);
            if (destinationNodes.contains(getCurrentRPCAddress())) {
                logger.info("Current node {} successfully removed from the cluster.", getCurrentRPCAddress());
                messages.put(getCurrentRPCAddress(), NODE_SUCCESSFULLY_REMOVED_MESSAGE);
            }
            return messages;
        } catch (Exception e) {
            logger.error("Failed to delete cluster on nodes.", e);
            throw new ClusterStateException(messages);
        }
    }

    // Unlike handleClusterFoundOnNode, it lists only nodes whose cluster id differs from the
    // checksum and does not delete anything before throwing.
    private void handleClusterFoundOnReplacingNode(Map<String, String> messages, Map<String, RemoteNodeState> remoteNodeStates, String initialStateChecksum) throws ClusterStateException {
        String currentRPCAddress = getCurrentRPCAddress();
        if (remoteNodeStates.entrySet()
                .stream()
                .anyMatch(entry -> entry.getValue().getAlreadyInCluster() &&
                        !entry.getKey().equals(currentRPCAddress) &&
                        checkClusterGroupExists(initialStateChecksum, entry.getValue()))) {
            for (Map.Entry<String, RemoteNodeState> nodeEntry : remoteNodeStates.entrySet()) {
                if (nodeEntry.getValue().getAlreadyInCluster() &&
                        !nodeEntry.getKey().equals(currentRPCAddress) &&
                        checkClusterGroupExists(initialStateChecksum, nodeEntry.getValue())) {
                    messages.put(nodeEntry.getKey(), ALREADY_IN_CLUSTER_MESSAGE);
                }
            }
            throw new ClusterStateException(messages);
        }
    }

    // Returns true when the node's cluster id differs from the given checksum.
    private boolean checkClusterGroupExists(String initialStateChecksum, RemoteNodeState state) {
        return !Objects.equals(initialStateChecksum, state.getClusterId());
    }

    /**
     * Tries to replicate the config to all the known nodes in the cluster config
     *
     * @param config - cluster config
     * @return a map of node addresses to config responses
     */
    public Map<String, ConfigResponse> replicateConfigOnNewNodes(List<String> destinationNodes, ClusterConfig config) {
        logger.info("Replicating cluster config to nodes: {}", destinationNodes);
        return rpcMulticastService.callPeersBlocking(destinationNodes,
                stub -> stub.withDeadlineAfter(CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS).addConfigOnNewNodes(buildConfigRequest(config)),
                this::getConfigResponses);
    }

    /**
     * Call the follower stub to replicate a snapshot to the new nodes
     * @param followerNode     the follower node to send the request to
     * @param snapshotOptions  States per new node what they want to retrieve from the follower
     */
    public Map<String, String> replicateSnapshotOnNewNodes(String followerNode, Map<String, SnapshotOptions> snapshotOptions) {
        List<String> singletonFollower = Collections.singletonList(followerNode);
        logger.info("Calling follower {} to replicate snapshot to new nodes.", singletonFollower);
        return rpcMulticastService.callPeersBlocking(singletonFollower,
                stub -> stub.withDeadlineAfter(CATCH_UP_NEW_NODES_TIMEOUT_SECONDS, TimeUnit.SECONDS).replicateSnapshot(buildReplicateSnapshotRequest(snapshotOptions)),
                this::getSnapshotReplicationToNewNodesResponses);
    }

    // Repositories and timeout are copied only when set, leaving the protobuf defaults otherwise;
    // one entry is built per target node address.
    private ReplicateSnapshotRequest buildReplicateSnapshotRequest(Map<String, SnapshotOptions> snapshotOptions) {
        Map<String, SnapshotOptionsForNewNodes> snapshotRequests = new HashMap<>();
        for (String node : snapshotOptions.keySet()) {
            SnapshotOptions options = snapshotOptions.get(node);
            SnapshotOptionsForNewNodes.Builder snapshotOptionsBuilder = SnapshotOptionsForNewNodes.newBuilder()
                    .setCleanDataDir(options.isCleanDataDir())
                    .setRemoveCluster(options.isRemoveCluster())
                    .setWithClusterData(options.isWithClusterData())
                    .setWithRepositoryData(options.isWithRepositoryData())
                    .setWithSystemData(options.isWithSystemData());
            if (options.getRepositories() != null) {
                snapshotOptionsBuilder.addAllRepositories(options.getRepositories());
            }
            if (options.getReplicationTimeoutMs() != null) {
                snapshotOptionsBuilder.setReplicationTimeoutMs(options.getReplicationTimeoutMs());
            }
            snapshotRequests.put(node, snapshotOptionsBuilder.build());
        }
        return ReplicateSnapshotRequest.newBuilder()
                .putAllNodesSnapshotOptions(snapshotRequests)
                .build();
    }

    // Removes by RPC address from a copy; addresses not in the config are ignored.
    public ClusterConfig generateNewConfigByRemovingNodes(List<String> nodes, ClusterConfig currentConfig) {
        ClusterConfig newConfig = currentConfig.copy();
        List<NodeInfo> newNodes = new LinkedList<>(newConfig.getNodes());
        newNodes.removeIf(node -> nodes.contains(node.getRpcAddress()));
        newConfig.setNodes(newNodes);
        return newConfig;
    }

    // Order: check for a running backup, resolve the nodes, check restrictions, commit the removal
    // through raft, send delete requests to the removed nodes, then update or drop the local
    // cluster. The AssertionError fires when an address is missing from the config or repeated in
    // the input, since the counts then differ.
    public Map<String, String> removeNodes(List<String> rpcAddressesToRemove, ClusterConfig currentConfig, ClusterConfig newConfig) throws ClusterStateException {
        Map<String, String> messages = new TreeMap<>();
        checkIfApplyingBackup(messages, "remove nodes from cluster");
        List<NodeInfo> nodesToRemove = currentConfig.getNodes()
                .stream()
                .filter(node -> rpcAddressesToRemove.contains(node.getRpcAddress()))
                .collect(Collectors.toList());
        if(nodesToRemove.size() != rpcAddressesToRemove.size()) {
            throw new AssertionError("Detected changes in the RPC address of the removed nodes");
        }
        handleRestrictedNodes(messages, getNodesState(newConfig.streamRpcNodes().collect(Collectors.toList())));
        if (removeNodesFromCluster(nodesToRemove) < 0) {
           logger.error("Failed to remove nodes from the cluster.");
           throw clusterConfigurationUpdateFailed();
        }
        Map<String, ConfigResponse> stringConfigResponseMap = replicateDeleteOnNodes(rpcAddressesToRemove);
        // Replaces the map, so entries put by the earlier checks are not part of the result.
        messages = generateMessagesFromResponseMap(stringConfigResponseMap);

        // When this node removed itself it drops its own cluster; otherwise it adopts the config
        // without the removed nodes.
        if (rpcAddressesToRemove.contains(getCurrentRPCAddress())) {
            semanticDataManagement.getCurrentLocation().deleteReplicationCluster(false);
            logger.info("Current node {} has been removed from the cluster.", getCurrentRPCAddress());
            messages.put(getCurrentRPCAddress(), DELETED_ON_NODE_MESSAGE);
        } else {
            semanticDataManagement.getCurrentLocation().updateReplicationCluster(newConfig);
        }
        return messages;
    }

    // The substring test comes first, so any message containing "Connection refused" becomes the
    // no-connection removal message; otherwise the two exact texts are translated and anything
    // else passes through unchanged.
    private Map<String, String> generateMessagesFromResponseMap(Map<String, ConfigResponse> stringConfigResponseMap) {
        return new TreeMap<>(stringConfigResponseMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                    if(e.getValue().getMessage().contains("Connection refused")) {
                        return NODE_SUCCESSFULLY_REMOVED_NO_CONNECTION_MESSAGE;
                    }

                    switch (e.getValue().getMessage()) {
                        case DELETED_ON_NODE_MESSAGE:
                            return NODE_SUCCESSFULLY_REMOVED_MESSAGE;
                        case NO_CONNECTION_MESSAGE:
                            return NODE_SUCCESSFULLY_REMOVED_NO_CONNECTION_MESSAGE;
                        default:
                            return e.getValue().getMessage();
                    }
                }
            )));
    }

    protected long removeNodesFromCluster(List<NodeInfo> removedNodes) {
        GraphDBReplicationCluster replicationCluster = semanticDataManagement.getCurrentLocation()
                .getReplicationClusterOrThrow();
        return replicationCluster.removeNodes(removedNodes);
    }

    /**
     * Tries to delete cluster config to all the known nodes in the cluster config
     *
     * @param destinationNodes destination nodes to send delete request
     * @return map which contains data about the nodes and their delete state
     */
    public Map<String, ConfigResponse> replicateDeleteOnNodes(List<String> destinationNodes) {
        Map<String, ConfigResponse> responses = rpcMulticastService.callPeersBlocking(destinationNodes,
                stub -> stub.withDeadlineAfter(CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .removeConfig(buildConfigRequestToDeleteGroupOnRemovedNodes(Objects.requireNonNull(getClusterConfig()), destinationNodes)),
                this::getConfigResponses);
        for (Map.Entry<String, ConfigResponse> entry : responses.entrySet()) {
            String nodeAddress = entry.getKey();
            ConfigResponse response = entry.getValue();
            if (response.getSuccess()) {
                logger.info("Cluster deletion on node {} successful.", nodeAddress);
            } else {
                logger.warn("Cluster deletion on node {} failed: {}", nodeAddress, response.getMessage());
            }
        }
        return responses;
    }

    @Override
    public void addConfig(GroupConfig request, StreamObserver<ConfigResponse> responseObserver) {
        if (getClusterConfigService().isClusterEnabled()) {
            responseObserver.onNext(buildFailureConfigResponse(ClusterService.ALREADY_EXISTS_MESSAGE));
        } else {
            ClusterConfig clusterGroup = new ClusterConfig();
            clusterGroup.setNodes(request.getNodesList());
            setClusterGroupOptions(request, clusterGroup);
            try {
                createCluster(clusterGroup, false);
                responseObserver.onNext(buildSuccessfulConfigResponse(ClusterService.CREATED_MESSAGE));
            } catch (Exception e) {
                logger.error("Cluster config cannot be created due to: ", e);
                String message;
                if (e.getMessage() == null) {
                    // Exceptions without a message are described by their toString so the reply is
                    // not empty.
                    message = "Cluster config could not be created due to exception of type " + e;
                } else {
                    message = e.getMessage();
                }
                responseObserver.onNext(buildFailureConfigResponse(message));
            }
        }
        responseObserver.onCompleted();
    }

    @Override
    public void addConfigOnNewNodes(GroupConfig request, StreamObserver<ConfigResponse> responseObserver) {
        if (getClusterConfigService().isClusterEnabled() && !request.getInitChecksum().equals(getClusterConfig().getInitialStateChecksum())) {
            responseObserver.onNext(buildFailureConfigResponse(ClusterService.ALREADY_EXISTS_MESSAGE));
            responseObserver.onCompleted();
        } else {
            ClusterConfig clusterGroup = new ClusterConfig(request.getNodesList());
            setClusterGroupOptions(request, clusterGroup);
            if (request.getObserverRegistrationsCount() > 0) {
                clusterGroup.setObserverRegistrations(new ArrayList<>(request.getObserverRegistrationsList()));
            }
            try {
                createClusterOnNewNodes(null, clusterGroup, false, Collections.emptyList());
                responseObserver.onNext(buildSuccessfulConfigResponse(ClusterService.CREATED_MESSAGE));
                responseObserver.onCompleted();
            } catch (RaftException e) {
                logger.error("Cluster could not be created on new nodes due to: ", e);
                responseObserver.onNext(buildFailureConfigResponse(OUTDATED_TX_LOG_CLUSTER_MESSAGE));
                responseObserver.onCompleted();
            } catch (Exception e) {
                logger.error("Cluster config cannot be created due to: {}", e.getMessage());
                responseObserver.onNext(buildFailureConfigResponse("Could not add node to current cluster due to: " + e.getMessage()));
                responseObserver.onCompleted();
            } finally {
                snapshotRestoreCompleted = false;
                cachedNodeStateForClusterCreation = null;
            }
        }
    }

    // The checksum from the request is a protobuf string and is never null, so
    // computeChecksumAndPerformRepoPass does not recompute it on receivers. Initial repositories
    // are replaced only when the request carries some.
    private void setClusterGroupOptions(GroupConfig request, ClusterConfig clusterGroup) {
        clusterGroup.setVerificationTimeout(request.getClusterOptions().getVerificationMs());
        clusterGroup.setMessageSizeKB(request.getClusterOptions().getMessageSize());
        clusterGroup.setElectionRangeTimeout(request.getClusterOptions().getElectionRangeTimeout());
        clusterGroup.setElectionMinTimeout(request.getClusterOptions().getElectionMinTimeout());
        clusterGroup.setHeartbeatInterval(request.getClusterOptions().getHeartBeatInterval());
        clusterGroup.setTransactionLogMaximumSizeGB(request.getClusterOptions().getTransactionLogMaximumSize());
        if (request.getRepositoriesCount() > 0) {
            clusterGroup.setInitialRepositories(request.getRepositoriesList()
                    .stream()
                    .map(ClusterConfig.RepoInfo::new)
                    .collect(Collectors.toList()));
        }
        clusterGroup.setInitialStateChecksum(request.getInitChecksum());
    }

    // A primary that is a member of this cluster is rejected with IllegalArgumentException.
    private void verifyNodeIsNotPartFromTheCurrentClusterOrThrow(String node, GraphDBReplicationCluster replicationCluster) {
        if (replicationCluster.getClusterGroup().getNodeIds().contains(node)) {
            logger.error("Failed to enable secondary cluster mode. Node {} is already part from the current cluster." , node);
            throw new IllegalArgumentException("The cluster cannot function as both primary and secondary at the same time.");
        }
    }

    @Override
    public void replicateSnapshot(ReplicateSnapshotRequest request, StreamObserver<ReplicateSnapshotResponse> response) {
        logger.info("Received request to replicate snapshot to new nodes.");
        Map<String, String> messages = new TreeMap<>();
        Map<String, SnapshotOptions> snapshotOptions = new HashMap<>();

        for (String nodeAddress : request.getNodesSnapshotOptionsMap().keySet()) {
            snapshotOptions.put(nodeAddress, generateSnapshotOptionFromRequest(request.getNodesSnapshotOptionsMap().get(nodeAddress)));
        }

        try {
            tryReplicateState(messages, snapshotOptions);
            response.onNext(ReplicateSnapshotResponse.newBuilder().putAllMessages(messages).build());
            response.onCompleted();
        } catch (ClusterStateException e) {
            response.onNext(buildFailureReplicateSnapshotResponse(getCurrentRPCAddress(), FOLLOWER_FAILED_TO_REPLICATE_CATCHUP_SNAPSHOT));
            response.onCompleted();
        }
    }

    // The timeout read here is overwritten with REPLICATION_TIMEOUT_MS once tryReplicateState
    // runs.
    private SnapshotOptions generateSnapshotOptionFromRequest(SnapshotOptionsForNewNodes snapshotOptions) {
        return new SnapshotOptions()
                .setRemoveCluster(snapshotOptions.getRemoveCluster())
                .setRepositories(new ArrayList<>(snapshotOptions.getRepositoriesList()))
                .setWithClusterData(snapshotOptions.getWithClusterData())
                .setWithRepositoryData(snapshotOptions.getWithRepositoryData())
                .setWithSystemData(snapshotOptions.getWithSystemData())
                .setCleanDataDir(snapshotOptions.getCleanDataDir())
                .setReplicationTimeoutMs(snapshotOptions.getReplicationTimeoutMs());
    }

    @Override
    public void removeConfig(GroupConfig configOnInitNode, StreamObserver<ConfigResponse> responseObserver) {
        try {
            if (getClusterConfig() == null) {
                responseObserver.onNext(buildFailureConfigResponse(NO_CLUSTER_MESSAGE));
            } else {
                List<String> errors = validateRemovedNodesExistInGroup(getNodesListOnlyWithRpcAddresses(configOnInitNode.getNodesList()), getNodesListOnlyWithRpcAddresses(getClusterConfig().getNodes()));
                if (errors.isEmpty()) {
                    deleteCluster(false, false);
                    responseObserver.onNext(buildSuccessfulConfigResponse(ClusterService.DELETED_ON_NODE_MESSAGE));
                } else {
                    responseObserver.onNext(buildFailureConfigResponse(errors.toString()));
                }
            }
        } catch (Exception e) {
            logger.error("Cluster config cannot be deleted due to: {}", e.getMessage());
            responseObserver.onNext(buildFailureConfigResponse(e.getMessage()));
        }
        responseObserver.onCompleted();
    }

    @NotNull
    private ConfigResponse buildSuccessfulConfigResponse(String successMessage) {
        return ConfigResponse.newBuilder()
                .setSuccess(true)
                .setMessage(successMessage)
                .build();
    }

    @NotNull
    private ConfigResponse buildFailureConfigResponse(String failureMessage) {
        return ConfigResponse.newBuilder()
                .setSuccess(false)
                .setMessage(failureMessage)
                .build();
    }

    @NotNull
    private ReplicateSnapshotResponse buildFailureReplicateSnapshotResponse(String peerAddress, String failureMessage) {
        Map<String, String> messages = new HashMap<>();
        messages.put(peerAddress, failureMessage);
        return ReplicateSnapshotResponse.newBuilder()
                .putAllMessages(messages)
                .build();
    }

    @NotNull
    private List<String> getNodesListOnlyWithRpcAddresses(List<NodeInfo> nodesList) {
        return nodesList.stream()
                .map(NodeInfo::getRpcAddress)
                .collect(Collectors.toList());
    }

    @Override
    public void getNodeInfo(NodeInfoRequest request, StreamObserver<NodeInfo> responseObserver) {
        logger.debug("Requested the node info of node {}", getCurrentRPCAddress());
        if (!serverInitialized) {
            logger.error("Location not initialized, yet!");
            responseObserver.onError(new StatusRuntimeException(Status.UNAVAILABLE.withDescription("Not initialized, yet!")));
            return;
        }
        responseObserver.onNext(NodeInfo.newBuilder().setRpcAddress(getCurrentRPCAddress()).setHttpAddress(Config.getExternalUrl(null)).build());
        responseObserver.onCompleted();
    }

    @Override
    public void getNodeState(AvailabilityRequest request, StreamObserver<RemoteNodeState> responseObserver) {
        logger.debug("Requested the state of node {} to it's peers {}", getCurrentRPCAddress(), request.getPeerAddressList());
        if (!serverInitialized) {
            logger.error("Location not initialized, yet!");
            responseObserver.onError(new StatusRuntimeException(Status.UNAVAILABLE.withDescription("Not initialized, yet!")));
            return;
        }
        responseObserver.onNext(getNodeStateInternal(request.getPeerAddressList(), request.getRequireAccurateFingerprint()));
        responseObserver.onCompleted();
    }

    @NotNull
    private RemoteNodeState getNodeStateInternal(List<String> peerAddresses, boolean requireAccurateFingerprint) {
        RemoteNodeState.Builder nodeState = getBasicNodeInfo(requireAccurateFingerprint).toBuilder();
        if (!peerAddresses.isEmpty()) {
            List<String> peerAddressList = new LinkedList<>(peerAddresses);
            String currentRPCAddress = getCurrentRPCAddress();
            List<String> peersToCheck;
            if (peerAddressList.remove(currentRPCAddress)) {
                peersToCheck = Collections.singletonList(currentRPCAddress);
            } else {
                peersToCheck = Collections.emptyList();
            }
            if (!peerAddressList.isEmpty()) {
                nodeState.addAllPeerAvailability(checkPeerConnectivity(peerAddressList, peersToCheck));
            }
        }
        return nodeState.build();
    }

    @SuppressWarnings("ReassignedVariable")
    @NotNull
    protected synchronized RemoteNodeState getBasicNodeInfo(boolean shouldBeAccurate) {
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        boolean canReuseCache = snapshotRestoreCompleted || isCreateClusterInProgressOnManager(semanticLocation);
        // either file copy completed or we try to get the state on the cluster creation
        if (canReuseCache && cachedNodeStateForClusterCreation != null) {
            return cachedNodeStateForClusterCreation;
        }

        RemoteNodeState.Builder nodeState = RemoteNodeState.newBuilder();
        GraphDBReplicationCluster cluster = buildNodeStatusHeader(nodeState, semanticLocation);
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager graphDbManager) {
            // Without shouldBeAccurate, only peek at the repositories so that they are not initialized
            for (String repositoryId : graphDbManager.getRepositoryIDs()) {
                if (shouldBeAccurate) {
                    nodeState.addRepositories(describeRepository(graphDbManager, repositoryId, cluster, false));
                } else {
                    Repository repository = isGraphDBRepository(graphDbManager, repositoryId) ?
                            graphDbManager.peekRepository(repositoryId) : null;
                    nodeState.addRepositories(buildRepositoryInfo(repositoryId, repository, cluster));
                }
            }

            if (canReuseCache && shouldBeAccurate) {
                cachedNodeStateForClusterCreation = nodeState.build();
                return cachedNodeStateForClusterCreation;
            }
            return nodeState.build();
        } else {
            throw new IllegalStateException("Current location is not a GraphDBRepositoryManager.");
        }
    }

    @NotNull
    private static MessageDigest getHashedRepoInfo(String info) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        digest.update(info.getBytes(StandardCharsets.UTF_8));
        return digest;
    }

    /**
     * Try to check the connectivity of the remote nodes with 1-to-many connection
     *
     * @param nodesToCall  the node(s) to ask
     * @param peersToCheck the peer(s) to verify if accessible
     * @return a list of availability reports
     */
    public List<RemoteNodeState.PeerAvailabilityReport> checkPeerConnectivity(List<String> nodesToCall, List<String> peersToCheck) {
        return requestPeerStatus(nodesToCall, peersToCheck, false, this::getPeerAvailabilityReports);
    }

    @Nullable
    private <E> E requestPeerStatus(List<String> newNodes, List<String> peersToCheck, boolean requireAccurateFingerprint,
                                    Function<Map<String, ListenableFuture<RemoteNodeState>>, E> resultTransformer) {
        return rpcMulticastService.callPeersBlocking(newNodes,
                stub -> stub.withDeadline(Deadline.after(CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                        .getNodeState(AvailabilityRequest.newBuilder()
                                .addAllPeerAddress(peersToCheck)
                                .setRequireAccurateFingerprint(requireAccurateFingerprint)
                                .build()),
                resultTransformer);
    }

    @NotNull
    private List<RemoteNodeState.PeerAvailabilityReport> getPeerAvailabilityReports(Map<String, ListenableFuture<RemoteNodeState>> futures) {
        String currentRPCAddress = getCurrentRPCAddress();
        List<RemoteNodeState.PeerAvailabilityReport> availabilityReports = new LinkedList<>();
        futures.forEach((peerAddress, future) -> {
            RemoteNodeState.PeerAvailabilityReport.Builder builder = RemoteNodeState.PeerAvailabilityReport.newBuilder()
                    .setStartAddress(currentRPCAddress)
                    .setPeerAddress(peerAddress);
            try {
                RemoteNodeState state = Futures.getDone(future);
                builder.setAccessible(true);
                if(state != null && state.getPeerAvailabilityCount() > 0) {
                    state.getPeerAvailabilityList().stream()
                            .map(RemoteNodeState.PeerAvailabilityReport::newBuilder)
                            .map(RemoteNodeState.PeerAvailabilityReport.Builder::build)
                            .forEach(availabilityReports::add);
                }
            } catch (ExecutionException ee) {
                builder.setAccessible(false);
                builder.addMessages(notAccessible(peerAddress, ee.getCause()));
            }
            availabilityReports.add(builder.build());
        });
        return availabilityReports;
    }

    // All or nothing: any node that does not answer makes it throw with NO_CONNECTION_MESSAGE for
    // each such node; the order of the results follows the futures map.
    public List<NodeInfo> getNodeInfos(List<String> newNodes) throws ClusterStateException {
        Set<String> errorMappings = new HashSet<>();
        List<NodeInfo> nodeInfos = new LinkedList<>();
        requestNodesInfo(newNodes, futures -> {
            futures.forEach((peerAddress, future) -> {
                try {
                    nodeInfos.add(Futures.getDone(future));
                } catch (ExecutionException ee) {
                    logger.warn("Failed to get the node info from {}", peerAddress, ee);
                    errorMappings.add(peerAddress);
                }
            });
            return null;
        });
        if (errorMappings.isEmpty()) {
            return nodeInfos;
        } else {
            throw new ClusterStateException(
                    errorMappings.stream()
                            .collect(Collectors.toMap(Function.identity(), address -> NO_CONNECTION_MESSAGE)));
        }
    }

    @Nullable
    private <E> E requestNodesInfo(List<String> newNodes, Function<Map<String, ListenableFuture<NodeInfo>>, E> resultTransformer) {
        return rpcMulticastService.callPeersBlocking(newNodes,
                stub -> stub.withDeadline(Deadline.after(CREATE_CLUSTER_SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                        .getNodeInfo(NodeInfoRequest.newBuilder().build()),
                resultTransformer);
    }

    // Calls every listed node, this one included, and asks each to check reachability of all nodes
    // except this one. Any failed call throws with a NO_CONNECTION_MESSAGE entry for each failing
    // address.
    public Map<String, RemoteNodeState> getNodesState(List<String> nodesList) throws ClusterStateException {
        // peers whose connectivity is checked, without the current node
        List<String> otherNodes = new LinkedList<>(nodesList);
        otherNodes.remove(getCurrentRPCAddress());
        Set<String> errorMappings = new HashSet<>();
        Map<String, RemoteNodeState> stateMapping = new HashMap<>();
        requestPeerStatus(nodesList, otherNodes, true, futures -> {
            futures.forEach((peerAddress, future) -> {
                try {
                    stateMapping.put(peerAddress, Futures.getDone(future));
                } catch (ExecutionException ee) {
                    logger.warn("Failed to get the node state from {}", peerAddress, ee);
                    errorMappings.add(peerAddress);
                }
            });
            return null;
        });

        if (errorMappings.isEmpty()) {
            return stateMapping;
        } else {
            throw new ClusterStateException(
                    errorMappings.stream()
                    .collect(Collectors.toMap(Function.identity(), address -> NO_CONNECTION_MESSAGE)));
        }
    }

    // Logs with the stack trace only at debug level; otherwise only the message is logged at warn.
    private String notAccessible(String clientAddress, Throwable re) {
        String message = String.format("The %s is not accessible from %s. Failed with: %s", clientAddress, getCurrentRPCAddress(), re.getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(message, re);
        } else {
            logger.warn(message);
        }
        return message;
    }

    // Throws through getCurrentLocationOrThrow when no location is current; the multicast service
    // also uses this to find peers.
    public ClusterConfigService getClusterConfigService() {
        return semanticDataManagement.getCurrentLocationOrThrow().getClusterConfigService();
    }

    @Override
    public void onApplicationEvent(PropertyChangedEvent event) {
        if ("semantic.locations.initialized".equals(event.getKey())) {
            serverInitialized = true;
            if (!observers.isEmpty()) {
                attachObserversToClusterIfEnabled(observers);
            }
        }
    }

    // Before initialization the observer is only stored; after it, the observer is attached at
    // once if a cluster exists. The createCluster and add-node paths attach the whole set to
    // clusters created later.
    public void addClusterObserver(RaftObserver observer) {
        observers.add(observer);

        if (this.serverInitialized) {
            // Start observing.
            attachObserversToClusterIfEnabled(List.of(observer));
        }
    }

    // Read-only view backed by the live set, so later registrations are visible through it.
    public Set<RaftObserver> getClusterObservers() {
        return Collections.unmodifiableSet(observers);
    }

    // Does nothing when there is no location or no cluster; the observers then stay stored until a
    // cluster is created.
    private void attachObserversToClusterIfEnabled(Collection<RaftObserver> raftObservers) {
        // we know the locations are initialized here so no need to create the location if missing
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocation();
        if (semanticLocation != null) { // NOSONAR
            GraphDBReplicationCluster replicationCluster = semanticLocation.getReplicationCluster();
            if (replicationCluster != null) {
                raftObservers.forEach(replicationCluster::addClusterObserver);
            }
        }
    }

    /**
     * Find all observers that are registered as SpringBeans in current context, and register them to do observation.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, RaftObserver> beansOfType = applicationContext.getBeansOfType(RaftObserver.class);
        logger.debug("Registering raft observers: {}", beansOfType.keySet());
        beansOfType.values().forEach(this::addClusterObserver);
    }

    // Reads the authenticated user from the HTTP context and checks for ROLE_USER.
    private boolean isAuthenticatedFully() {
        return GraphDBHTTPContext.getAuthenticatedUser().hasRole("ROLE_USER");
    }

    // The recovery status supplies a format string that is filled with the operation name, and the
    // result is recorded under this node's address before throwing.
    private void checkIfApplyingBackup(Map<String, String> messages, String operationName) throws ClusterStateException {
        RecoveryService.RecoveryStatus recoveryStatus = getRecoveryService().getRecoveryOperationInProgress();
        if (recoveryStatus != null) {
            messages.put(getCurrentRPCAddress(), String.format(recoveryStatus.getErrorMsg(), operationName));
            throw new ClusterStateException(messages);
        }
    }

    private void checkIfNodeIsInClusterOrThrow(@Nullable GraphDBReplicationCluster replicationCluster, Map<String, String> messages) throws ClusterStateException {
        if (replicationCluster == null) {
            messages.put(getCurrentRPCAddress(), NO_CLUSTER_MESSAGE);
            throw new ClusterStateException(messages);
        }
    }

    // A null cluster counts as unlocked, so the check passes when there is nothing to delete.
    private void verifyCurrentNodeTxLogIsNotLockedOrThrow(@Nullable GraphDBReplicationCluster replicationCluster, Map<String, String> messages) throws ClusterStateException {
        boolean isLocked = replicationCluster != null && replicationCluster.getClusterGroup().getTransactionLog().isLocked();
        if (isLocked) {
            messages.put(getCurrentRPCAddress(), CAN_NOT_DELETE_CLUSTER_MESSAGE);
            throw new ClusterStateException(messages);
        }
    }

    public RecoveryService getRecoveryService() {
        return recoveryService;
    }

    // Returns the first LEADER found in map order, or null when no member reports LEADER.
    private String getLeaderAddress(Map<String, StatusResponse> groupStatus) {
        for (Map.Entry<String, StatusResponse> entry : groupStatus.entrySet()) {
            if (entry.getValue().getStatus() == StatusResponse.Status.LEADER) {
                return entry.getKey();
            }
        }
        return null;
    }

    @NotNull
    private List<String> excludeLeaderAddress(Map<String, StatusResponse> groupStatus, @Nullable String leaderAddress) {
        return groupStatus.keySet().stream().filter(address -> !address.equals(leaderAddress)).collect(Collectors.toList());
    }

    // The new nodes come first, resolved over RPC, followed by the kept old nodes. An address in
    // both lists is dropped from the old part and re-added from its fresh NodeInfo.
    public ClusterConfig generateNewConfigByReplacingNodes(List<String> newNodes, List<String> removeNodes, ClusterConfig currentConfig) throws ClusterStateException {
        ClusterConfig newConfig = currentConfig.copy();
        List<NodeInfo> nodesInNewGroup = new ArrayList<>();
        //Add the nodes to the new group
        nodesInNewGroup.addAll(getNodeInfos(newNodes));
        //Add the old nodes, minus the nodes that will be removed, to the new group
        newConfig.getNodes().stream()
                .filter(nodeInfo -> !removeNodes.contains(nodeInfo.getRpcAddress()))
                .forEach(nodesInNewGroup::add);
        newConfig.setNodes(nodesInNewGroup);
        return newConfig;
    }

    // Returns the addresses in both lists when any exist, otherwise the removed addresses not
    // being added. Example: add [A, D] and remove [A, B] returns [A]; add [C] and remove [B]
    // returns [B].
    public List<String> getOldNodesAddressesOnReplace(List<String> addNodes, List<String> removeNodes) {
        List<String> nodesToAdd = new ArrayList<>();

        for (String addNode : addNodes) {
            for (String removeNode : removeNodes) {
                if (addNode.equals(removeNode)) {
                    nodesToAdd.add(removeNode);
                    break;
                }
            }
        }
        if (!nodesToAdd.isEmpty()) {
            return nodesToAdd;
        }
        return removeNodes
                .stream()
                .filter(node -> !addNodes.contains(node))
                .collect(Collectors.toList());
    }

    /**
     * Collects the state of all repositories; when a checksum builder is given, also records the
     * repositories in the config and appends their ids and fingerprints to the builder.
     */
    private RemoteNodeState performClusterCreationRepoPass(ClusterConfig clusterConfig, StringBuilder checksumBuilder) {
       if (snapshotRestoreCompleted) {
           return getBasicNodeInfo(true);
       }
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager graphDbManager) {
            RemoteNodeState.Builder nodeState = RemoteNodeState.newBuilder();
            GraphDBReplicationCluster cluster = buildNodeStatusHeader(nodeState, semanticLocation);
            for (String repositoryId : graphDbManager.getRepositoryIDs()) {
                if (checksumBuilder != null) {
                    clusterConfig.getInitialRepositories().add(new ClusterConfig.RepoInfo().setRepositoryId(repositoryId));
                }
                RepositoryInfo.Builder info = describeRepository(graphDbManager, repositoryId, cluster, true);
                if (checksumBuilder != null) {
                    checksumBuilder.append(repositoryId);
                    if (!info.getFingerprint().isEmpty()) {
                        checksumBuilder.append(info.getFingerprint());
                    }
                }
                nodeState.addRepositories(info);
            }

            return nodeState.build();
        } else {
            throw new IllegalStateException("Current location is not a GraphDBRepositoryManager.");
        }
    }

    @VisibleForTesting
    public void waitForPluginOperations(boolean waitUninterruptibleWithTimeout) {
       if (snapshotRestoreCompleted) {
           return;
       }
        SemanticLocation semanticLocation = semanticDataManagement.getCurrentLocationOrThrow();
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager graphDbManager) {
            for (String repositoryId : graphDbManager.getRepositoryIDs()) {
                if (!graphDbManager.getInitializedRepositoryIDs().contains(repositoryId) || !isGraphDBRepository(graphDbManager, repositoryId)) {
                    continue;
                }
                // repositories inside this map are initialized
                Repository repository = graphDbManager.getRepository(repositoryId);
                if (repository instanceof MonitorRepository monitorRepository) {
                    OwlimSchemaRepository sail = monitorRepository.getOwlimSail();
                    PluginManager pluginManager = sail.getPluginManager();
                    if (waitUninterruptibleWithTimeout) {
                        pluginManager.waitPluginsUninterruptibleWithTimeout(sail.getOwlimConnection());
                    } else {
                        pluginManager.waitForPluginsInitialization();
                    }
                }
            }
        } else {
            throw new IllegalStateException("Current location is not a GraphDBRepositoryManager.");
        }
    }

    // In a cluster, the node reports its status and uses the stored initial checksum as cluster
    // id. Outside one, it reports NO_CLUSTER with a CLUSTER license and RESTRICTED without one.
    // The master key fingerprint is set only when encryption is configured.
    private GraphDBReplicationCluster buildNodeStatusHeader(RemoteNodeState.Builder nodeState, SemanticLocation semanticLocation) {
        GraphDBReplicationCluster cluster = semanticLocation.getReplicationCluster();
        //if cluster is enabled and node is part of it
        if (cluster != null) {
            String checksum = Objects.requireNonNull(getClusterConfigService().fetchClusterConfig()).getInitialStateChecksum();

            nodeState.setAlreadyInCluster(true)
                    .setNodeStatus(cluster.getNodeStatus())
                    .setClusterId(checksum);
        } else {
            // node is not part of cluster
            // check if node has cluster license
            LicenseRegistry licenseRegistry = LicenseRegistry.getInstance();
            nodeState.setAlreadyInCluster(false)
                    .setNodeStatus(StatusResponse.newBuilder()
                            .setEndpoint(Config.getExternalUrl(null))
                            .setStatus(licenseRegistry.hasCapability(License.Capability.CLUSTER) ? StatusResponse.Status.NO_CLUSTER : StatusResponse.Status.RESTRICTED)
                            .build());
        }
        nodeState.setIsSecured(resolveIsSecured());
        nodeState.setCanNotAlterSecurity(canNotAlterSecurity());
        if (EncryptionConfiguration.isEncryptionConfigured()) {
            nodeState.setMasterKeyFingerprint(EncryptionConfiguration.getKeyProvider().getFingerprint());
        }
        return cluster;
    }

    // Fingerprint, metadata, encryption flag and log index come only from a store that is not
    // shutting down or shut down. The metadata is the SHA-512 hex of the namespace mappings'
    // string form. The channel is set whenever a cluster exists, even without a store.
    private RepositoryInfo.Builder buildRepositoryInfo(String repositoryId, Repository repository, @Nullable GraphDBReplicationCluster cluster) {
        RepositoryInfo.Builder info = RepositoryInfo.newBuilder().setRepository(repositoryId);
        OwlimSchemaRepository sail = null;
        if (repository instanceof MonitorRepository monitorRepository) {
            sail = monitorRepository.getOwlimSail();
        }
        if (sail != null && !sail.isShuttingDown() && !sail.isShutDown()) {
            info.setFingerprint(sail.getFingerprint());
            MessageDigest digest = getHashedRepoInfo(sail.getNamespaceMappings().toString());
            info.setMetadata(HexUtils.toHexString(digest.digest()));
            info.setIsEncryptionEnabled(sail.getParameters().isEnabled(GraphDBConfigParameters.PARAM_STORAGE_ENCRYPTION));
            setLogIndex(info, repositoryId, cluster);
        }
        if (cluster != null) {
            info.setChannel(cluster.getClusterGroup().getTransactionLog().getChannelId(repositoryId));
        }
        return info;
    }

    // Non-GraphDB repositories report only id and channel. An uninitialized repository is
    // described from its persisted state when possible, so it does not need to be opened;
    // otherwise the live repository is used.
    private RepositoryInfo.Builder describeRepository(GraphDBRepositoryManager graphDbManager, String repositoryId, @Nullable GraphDBReplicationCluster cluster, boolean waitForPlugins) {
        if (!isGraphDBRepository(graphDbManager, repositoryId)) {
            return buildRepositoryInfo(repositoryId, null, cluster);
        }
        if (!graphDbManager.getInitializedRepositoryIDs().contains(repositoryId)) {
            Optional<RepositoryInfo.Builder> fromStorage = buildRepositoryInfoFromStorage(graphDbManager, repositoryId, cluster);
            if (fromStorage.isPresent()) {
                return fromStorage.get();
            }
        }
        return describeLiveRepository(graphDbManager, repositoryId, cluster, waitForPlugins);
    }

    // Waits for plugin initialization and then the uninterruptible timed wait before reading the
    // fingerprint.
    private RepositoryInfo.Builder describeLiveRepository(GraphDBRepositoryManager graphDbManager, String repositoryId, @Nullable GraphDBReplicationCluster cluster,
            boolean waitForPlugins) {
        Repository repository = graphDbManager.getRepository(repositoryId);
        if (waitForPlugins && repository instanceof MonitorRepository monitorRepository) {
            OwlimSchemaRepository sail = monitorRepository.getOwlimSail();
            PluginManager pluginManager = sail.getPluginManager();
            pluginManager.waitForPluginsInitialization();
            pluginManager.waitPluginsUninterruptibleWithTimeout(sail.getOwlimConnection());
        }
        return buildRepositoryInfo(repositoryId, repository, cluster);
    }

    // Returns empty when no persisted fingerprint exists or the encryption flag cannot be read, so
    // the caller falls back to the live repository. The metadata hash uses the persisted
    // namespaces, matching the live path's format.
    private Optional<RepositoryInfo.Builder> buildRepositoryInfoFromStorage(GraphDBRepositoryManager graphDbManager, String repositoryId, @Nullable GraphDBReplicationCluster cluster) {
        Optional<PersistedRepositoryState> persisted = PersistedRepositoryState.read(graphDbManager.getRepositoryDir(repositoryId));
        Optional<String> fingerprint = persisted.flatMap(PersistedRepositoryState::getFingerprint);
        if (fingerprint.isEmpty()) {
            return Optional.empty();
        }
        Optional<Boolean> encryptionEnabled = readStorageEncryptionFromConfig(graphDbManager, repositoryId);
        if (encryptionEnabled.isEmpty()) {
            return Optional.empty();
        }
        RepositoryInfo.Builder info = RepositoryInfo.newBuilder().setRepository(repositoryId);
        info.setFingerprint(fingerprint.get());
        MessageDigest digest = getHashedRepoInfo(persisted.get().getNamespaces().toString());
        info.setMetadata(HexUtils.toHexString(digest.digest()));
        info.setIsEncryptionEnabled(encryptionEnabled.get());
        setLogIndex(info, repositoryId, cluster);
        if (cluster != null) {
            info.setChannel(cluster.getClusterGroup().getTransactionLog().getChannelId(repositoryId));
        }
        return Optional.of(info);
    }

    // Each matching entry overwrites the index, so the last one visited wins. Exceptions are
    // logged and swallowed, leaving the index at its protobuf default.
    private void setLogIndex(RepositoryInfo.Builder info, String repositoryId, @Nullable GraphDBReplicationCluster cluster) {
        if (cluster == null) {
            return;
        }
        try {
            cluster.getClusterGroup().getTransactionLog().verifyLastChannelEntries(
                    logEntry -> {
                        if (logEntry.getRepository().equals(repositoryId)) {
                            info.setLogIndex(logEntry.getIndex());
                        }
                    });
        } catch (Exception e) {
            logger.error("Error occurred: ", e);
        }
    }

    /**
     * Reads the storage-encryption setting of a repository straight from its configuration,
     * without retrieving the repository instance.
     * <p>
     * Returns empty if the configuration cannot be read as a GraphDB repository configuration.
     */
    @VisibleForTesting
    Optional<Boolean> readStorageEncryptionFromConfig(GraphDBRepositoryManager graphDbManager, String repositoryId) {
        try {
            RepositoryImplConfig implConfig = graphDbManager.getRepositoryConfig(repositoryId).getRepositoryImplConfig();
            SailImplConfig sailImplConfig = null;
            if (implConfig instanceof MonitorRepositoryConfig monitorRepositoryConfig) {
                sailImplConfig = monitorRepositoryConfig.getSailImplConfig();
            } else if (implConfig instanceof SailRepositoryConfig sailRepositoryConfig) {
                sailImplConfig = sailRepositoryConfig.getSailImplConfig();
            }
            if (sailImplConfig instanceof OWLIMSailConfig owlimSailConfig) {
                String configured = owlimSailConfig.getConfigParams().get(OWLIMSailSchema.storageEncryption);
                return Optional.ofNullable((Boolean) GraphDBConfigParameters.PARAM_STORAGE_ENCRYPTION.convert(configured));
            }
            logger.warn("Cannot read the storage encryption setting of repository {} from a {} configuration",
                    repositoryId, implConfig == null ? "missing" : implConfig.getClass().getSimpleName());
        } catch (RuntimeException e) {
            logger.warn("Could not read the storage encryption setting of repository {} from its configuration", repositoryId, e);
        }
        return Optional.empty();
    }

    // Only computed when the config has no checksum, which in practice is the initiating node. The
    // input is the node set sorted by RPC address, so node order does not matter, followed by each
    // repository's id and fingerprint. The result is the SHA-512 hex. The TreeSet drops duplicate
    // RPC addresses from the input.
    public RemoteNodeState computeChecksumAndPerformRepoPass(ClusterConfig clusterConfig) {
        boolean needsChecksum = clusterConfig.getInitialStateChecksum() == null;
        StringBuilder checksumBuilder = null;
        if (needsChecksum) {
            TreeSet<NodeInfo> sortedNodes = new TreeSet<>(Comparator.comparing(NodeInfo::getRpcAddress));
            sortedNodes.addAll(clusterConfig.getNodes());
            checksumBuilder = new StringBuilder().append(sortedNodes);
        }
        RemoteNodeState nodeState = performClusterCreationRepoPass(clusterConfig, checksumBuilder);
        if (needsChecksum) {
            MessageDigest digest = getHashedRepoInfo(checksumBuilder.toString());
            clusterConfig.setInitialStateChecksum(HexUtils.toHexString(digest.digest()));
        }
        return nodeState;
    }

    // Appends each new address that also appears among the old ones to nodesToSkip and reports
    // whether there was any.
    private boolean isAddressSame(List<String> newNodes, List<String> oldNodes, List<String> nodesToSkip) {
        boolean sameNodes = false;
        for (String node : newNodes) {
            if (oldNodes.contains(node)) {
                sameNodes = true;
                nodesToSkip.add(node);
            }
        }
        return sameNodes;
    }

    // Marks creation in progress on the repository manager; other manager types are left as they
    // are.
    public void startClusterCreation(SemanticLocation semanticLocation) {
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager manager) {
            manager.startClusterCreation();
        }
    }

    public void startClusterCreationForAddNode(SemanticLocation semanticLocation) {
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager manager) {
            manager.startClusterCreationForAddNode();
        }
    }

    // Clears the restore flag and the cached state before telling the manager that creation ended,
    // so the next operation starts without stale state.
    public void endClusterCreation(SemanticLocation semanticLocation) {
        snapshotRestoreCompleted = false;
        cachedNodeStateForClusterCreation = null;
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager manager) {
            manager.completeClusterCreation();
        }
    }

    // The add-node counterpart of endClusterCreation, with the same reset of shared state.
    public void endClusterCreationForAddNode(SemanticLocation semanticLocation) {
        snapshotRestoreCompleted = false;
        cachedNodeStateForClusterCreation = null;
        RepositoryManager locationManager = semanticLocation.sesameManager();
        if (locationManager instanceof GraphDBRepositoryManager manager) {
            manager.completeClusterCreationForAddNode();
        }
    }

    // Example: nodes [x] with skip [y] gives [rpcAddress: "x", rpcAddress: "y"]; skipped addresses
    // are appended after the listed nodes.
    protected String formatNodeInfoList(List<NodeInfo> nodeList, List<String> nodesToSkip) {
        StringJoiner joiner = new StringJoiner(", ", "[", "]");

        for (NodeInfo node : nodeList) {
            joiner.add(String.format("rpcAddress: \"%s\"", node.getRpcAddress()));
        }

        if (!nodesToSkip.isEmpty()) {
            for (String nodeToSkip : nodesToSkip) {
                joiner.add(String.format("rpcAddress: \"%s\"", nodeToSkip));
            }
        }

        return joiner.toString();
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    // True while either a cluster creation or an add-node operation is running on a GraphDB
    // repository manager.
    private boolean isCreateClusterInProgressOnManager(SemanticLocation semanticLocation) {
        RepositoryManager locationManager = semanticLocation.sesameManager();
        return locationManager instanceof GraphDBRepositoryManager manager && (manager.isCreateClusterInProgress() || manager.isAddNodeInProgress());
    }

    // Decides by the exact implementation type string of the repository config.
    private boolean isGraphDBRepository(GraphDBRepositoryManager graphDbManager, String repositoryId) {
        RepositoryConfig repositoryConfig = graphDbManager.getRepositoryConfig(repositoryId);
        return repositoryConfig.getRepositoryImplConfig().getType().equals("graphdb:SailRepository");
    }

    @VisibleForTesting
    void setSnapshotRestoreCompleted(boolean value) {
        this.snapshotRestoreCompleted = value;
    }

    @VisibleForTesting
    RemoteNodeState getCachedNodeStateForClusterCreation() {
        return this.cachedNodeStateForClusterCreation;
    }

    // Publishes a PropertyChangedEvent keyed cluster.created; it does nothing until Spring injects
    // the publisher.
    private void notifyClusterCreated() {
        if (publisher == null)
            return;
        publisher.publishEvent(new PropertyChangedEvent(this, "cluster.created", "true"));
    }

    private void notifyClusterDeleted() {
        if (publisher == null)
            return;
        publisher.publishEvent(new PropertyChangedEvent(this, "cluster.deleted", "true"));
    }

    // UNKNOWN covers the time before locations are initialized; ENABLED and DISABLED reflect
    // whether a replication cluster object exists.
    public enum ClusterState {
        UNKNOWN,
        ENABLED,
        DISABLED
    }
}
