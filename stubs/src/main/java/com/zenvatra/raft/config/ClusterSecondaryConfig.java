// Stand-in for the cluster engine's request to run a cluster as the secondary of a primary
// cluster: a node of the primary and the tag the secondary follows.
package com.zenvatra.raft.config;

public class ClusterSecondaryConfig {
	private String primaryNode;
	private String tag;

	public String getPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(String primaryNode) {
		this.primaryNode = primaryNode;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
