// Stand-in for the cluster engine's replication cluster of this node (reached only once a cluster
// exists, which needs a licence).
package com.zenvatra.raft;

import com.zenvatra.graphdb.raft.ClusterGroup;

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
}
