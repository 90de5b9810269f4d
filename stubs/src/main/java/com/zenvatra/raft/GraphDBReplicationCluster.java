// Stand-in for the cluster engine's replication cluster of this node (reached only once a cluster
// exists, which needs a licence).
package com.zenvatra.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.ClusterGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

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
}
