// Stand-in for the cluster engine's status of one node as shown to a user: its RPC address, its
// state and HTTP address, and, to a fully authenticated user, the sync status of its followers.
package com.zenvatra.raft;

import com.zenvatra.graphdb.raft.grpc.StatusResponse;

import java.util.Map;

public class NodeStatus {
	private final String address;
	private final StatusResponse status;
	private final boolean authenticatedFully;

	public NodeStatus(String address, StatusResponse status, boolean authenticatedFully) {
		this.address = address;
		this.status = status;
		this.authenticatedFully = authenticatedFully;
	}

	public String getAddress() {
		return address;
	}

	public String getNodeState() {
		return status.getStatus().name();
	}

	public String getEndpoint() {
		return status.getEndpoint();
	}

	public Map<String, String> getSyncStatus() {
		return authenticatedFully ? status.getSyncStatusMap() : Map.of();
	}
}
