// Stand-in for the cluster engine's replication cluster of this node (reached only once a cluster
// exists, which needs a licence).
package com.zenvatra.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.StatusResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class GraphDBReplicationCluster {
	private final ClusterGroup clusterGroup;

	public GraphDBReplicationCluster(ClusterGroup clusterGroup) {
		this.clusterGroup = clusterGroup;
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

	public StatusResponse getNodeStatus() {
		return StatusResponse.newBuilder().setEndpoint(Config.getExternalUrl(null))
			.setStatus(StatusResponse.Status.LEADER).build();
	}

	/**
	 * @return the status of each node by its RPC address: this node's own, no connection to the others
	 */
	public Map<String, StatusResponse> getGroupStatus() {
		Map<String, StatusResponse> status = new LinkedHashMap<>();
		status.put(Config.getRPCAddress(), getNodeStatus());
		for (RpcNodeClient node : clusterGroup) {
			status.put(node.getAddress(), StatusResponse.newBuilder().setStatus(StatusResponse.Status.NO_CONNECTION).build());
		}
		return status;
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
