// Stand-in for the cluster engine's request to create a cluster group: the RPC addresses of its
// nodes and its properties, which default to the group defaults.
package com.zenvatra.raft.config;

import java.util.List;

public class ClusterRequest extends GroupTiming {
	private List<String> nodes;

	public List<String> getNodes() {
		return nodes;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}
}
