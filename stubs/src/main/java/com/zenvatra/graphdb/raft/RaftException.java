// Stand-in for the cluster engine's failure of a Raft group operation.
package com.zenvatra.graphdb.raft;

public class RaftException extends RuntimeException {
	public RaftException(String message) {
		super(message);
	}
}
