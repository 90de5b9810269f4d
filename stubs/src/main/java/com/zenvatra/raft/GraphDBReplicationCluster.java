// Stand-in for the cluster engine's replication cluster of this node (reached only once a cluster
// exists, which needs a licence). No Raft runs between the nodes: this node leads its recorded
// group alone, sees no connection to the other nodes, and membership and property changes take
// effect as the program records the new group.
package com.zenvatra.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.NodeInfo;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.StatusResponse;
import com.zenvatra.graphdb.raft.observe.RaftObserver;
import com.zenvatra.raft.config.ClusterConfig;
import com.zenvatra.raft.config.ClusterConfigService;
import com.zenvatra.raft.config.ClusterGroupProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class GraphDBReplicationCluster {
	private final ClusterGroup clusterGroup;
	private final ClusterConfigService clusterConfigService;
	private final Set<RaftObserver> observers = ConcurrentHashMap.newKeySet();
	private final Set<String> tags = ConcurrentHashMap.newKeySet();

	public GraphDBReplicationCluster(ClusterGroup clusterGroup, ClusterConfigService clusterConfigService) {
		this.clusterGroup = clusterGroup;
		this.clusterConfigService = clusterConfigService;
	}

	public ClusterGroup getClusterGroup() {
		return clusterGroup;
	}

	/**
	 * A one-node stand-in group is always its own leader.
	 */
	public void validateLeadership() {
	}

	/**
	 * A one-node stand-in group leads itself, so it takes writes.
	 */
	public boolean isWritable() {
		return true;
	}

	public boolean isPrimaryCluster() {
		return !clusterGroup.isSecondary();
	}

	private File recordedBackup() {
		return new File(Config.getDataDirectory(), "raft/backup.tar");
	}

	/**
	 * @return the stream that records a backup for the group to apply
	 */
	public OutputStream recordBackup(List<String> repositories, boolean cleanDataDir) {
		try {
			recordedBackup().getParentFile().mkdirs();
			return new FileOutputStream(recordedBackup());
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void rollbackBackup() {
		recordedBackup().delete();
	}

	/**
	 * @return the number of other nodes that applied the recorded backup
	 */
	public int applyAndReplicateBackup(String backupId) {
		int nodes = 0;
		for (Object ignored : clusterGroup) {
			nodes++;
		}
		return nodes;
	}

	public void addClusterObserver(RaftObserver observer) {
		observers.add(observer);
	}

	public StatusResponse getNodeStatus() {
		return StatusResponse.newBuilder().setEndpoint(Config.getExternalUrl(null))
			.setStatus(StatusResponse.Status.LEADER).build();
	}

	/**
	 * @return the status of each node of the recorded group by its RPC address
	 */
	public Map<String, StatusResponse> getGroupStatus() {
		Map<String, StatusResponse> status = new LinkedHashMap<>();
		clusterConfigService.fetchClusterConfig().getNodes().forEach(node -> status.put(node.getRpcAddress(),
			node.getRpcAddress().equals(Config.getRPCAddress()) ? getNodeStatus()
				: StatusResponse.newBuilder().setEndpoint(node.getHttpAddress())
					.setStatus(StatusResponse.Status.NO_CONNECTION).build()));
		return status;
	}

	public boolean isNodeInConfig(ClusterConfig config) {
		return config != null && config.streamRpcNodes().anyMatch(Config.getRPCAddress()::equals);
	}

	public void truncateLog() {
	}

	/**
	 * @return the number of properties given a value
	 */
	public long updateProperties(ClusterGroupProperties properties) {
		return Stream.of(properties.getElectionMinTimeout(), properties.getElectionRangeTimeout(),
			properties.getHeartbeatInterval(), properties.getMessageSizeKB(), properties.getVerificationTimeout(),
			properties.getTransactionLogMaximumSizeGB(), properties.getBatchUpdateInterval()).filter(p -> p != null).count();
	}

	public long addNodes(List<NodeInfo> nodes) {
		return nodes.size();
	}

	public long removeNodes(List<NodeInfo> nodes) {
		return nodes.size();
	}

	public long replaceNodes(List<NodeInfo> oldNodes, List<NodeInfo> newNodes) {
		return newNodes.size();
	}

	/**
	 * @return the index of the change, 1 when it took effect
	 */
	public long enableSecondaryClusterMode(NodeInfo primaryNode, String tag) {
		clusterGroup.setSecondary(true);
		return 1;
	}

	public long disableSecondaryClusterMode() {
		clusterGroup.setSecondary(false);
		return 1;
	}

	public boolean addTag(String tag) {
		return tags.add(tag);
	}

	public boolean removeTag(String tag) {
		return tags.remove(tag);
	}

	/**
	 * @return the number of the group's nodes, this leading one included, and of those in sync,
	 *         syncing, out of sync and disconnected
	 */
	public CompositeData getClusterStatistics() {
		String[] items = {"nodesInCluster", "nodesInSync", "nodesSyncing", "nodesOutOfSync", "nodesDisconnected"};
		Long[] counts = {1L, 1L, 0L, 0L, 0L};
		for (RpcNodeClient node : clusterGroup) {
			counts[0]++;
			counts[1 + node.getStatus().ordinal()]++;
		}
		try {
			OpenType<?>[] types = {SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG};
			return new CompositeDataSupport(new CompositeType("ClusterStatistics", "Nodes by status", items, items, types),
				items, counts);
		} catch (OpenDataException e) {
			throw new IllegalStateException(e);
		}
	}
}
