// Stand-in for the cluster engine's Raft group of this node. The licence stand-in holds no
// licence, so no group is ever formed; this shape holds the group's nodes as recorded, its
// transaction log and its Raft folder under the data directory.
package com.zenvatra.graphdb.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.storage.TransactionLog;
import com.zenvatra.raft.config.ClusterConfig;
import com.zenvatra.raft.config.ClusterConfigService;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class ClusterGroup implements Iterable<RpcNodeClient> {
	/**
	 * The size of a message between the nodes, in KB, unless the group sets another.
	 */
	public static final int MESSAGE_SIZE_KB_DEFAULT = ClusterConfig.DEFAULT_MESSAGE_SIZE_KB;

	private final ClusterConfigService clusterConfigService;
	private final TransactionLog transactionLog = new TransactionLog();
	private final ReentrantLock snapshotBuild = new ReentrantLock();
	private volatile boolean secondary;

	public ClusterGroup(boolean secondary, ClusterConfigService clusterConfigService) {
		this.secondary = secondary;
		this.clusterConfigService = clusterConfigService;
	}

	public boolean isSecondary() {
		return secondary;
	}

	public void setSecondary(boolean secondary) {
		this.secondary = secondary;
	}

	/**
	 * @return the RPC addresses of the nodes of the recorded group
	 */
	public Set<String> getNodeIds() {
		return clusterConfigService.fetchClusterConfig().streamRpcNodes().collect(Collectors.toSet());
	}

	public TransactionLog getTransactionLog() {
		return transactionLog;
	}

	/**
	 * The other nodes of the group: none, as no Raft runs between the nodes.
	 */
	@Override
	public Iterator<RpcNodeClient> iterator() {
		return Collections.emptyIterator();
	}

	/**
	 * Keeps snapshots from being built until {@link #unlockSnapshotBuild()}.
	 */
	public void lockSnapshotBuild() {
		snapshotBuild.lock();
	}

	public void unlockSnapshotBuild() {
		if (snapshotBuild.isHeldByCurrentThread()) {
			snapshotBuild.unlock();
		}
	}

	public void deleteRaftDirectories() {
		FileUtils.deleteQuietly(new File(Config.getDataDirectory(), "raft"));
	}
}
