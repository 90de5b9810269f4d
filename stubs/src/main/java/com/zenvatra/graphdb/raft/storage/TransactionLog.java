// Stand-in for the cluster engine's Raft transaction log of this node. No cluster forms without a
// licence, so nothing is appended to it.
package com.zenvatra.graphdb.raft.storage;

public class TransactionLog {
	/**
	 * @return the index of the last entry; 0 while the log is empty
	 */
	public long getLastLogIndex() {
		return 0;
	}
}
