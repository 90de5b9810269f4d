// Stand-in for the cluster engine's failure reported by another node of the group.
package com.zenvatra.graphdb.raft.grpc;

public class NodeException extends RuntimeException {
	public NodeException(String message) {
		super(message);
	}
}
