// Stand-in for the cluster engine's request to create a cluster group: the RPC addresses of its
// nodes and its properties, which default to the group defaults.
package com.zenvatra.raft.config;

import java.util.List;

public class ClusterRequest {
	private List<String> nodes;
	private int electionMinTimeout = ClusterConfig.DEFAULT_ELECTION_MIN_TIMEOUT;
	private int electionRangeTimeout = ClusterConfig.DEFAULT_ELECTION_RANGE_TIMEOUT;
	private int heartbeatInterval = ClusterConfig.DEFAULT_HEARTBEAT_INTERVAL;
	private int messageSizeKB = ClusterConfig.DEFAULT_MESSAGE_SIZE_KB;
	private int verificationTimeout = ClusterConfig.DEFAULT_VERIFICATION_TIMEOUT;
	private float transactionLogMaximumSizeGB = ClusterConfig.DEFAULT_TRANSACTION_LOG_MAXIMUM_SIZE_GB;
	private int batchUpdateInterval = ClusterConfig.DEFAULT_BATCH_UPDATE_INTERVAL;

	public List<String> getNodes() {
		return nodes;
	}

	public void setNodes(List<String> nodes) {
		this.nodes = nodes;
	}

	public int getElectionMinTimeout() {
		return electionMinTimeout;
	}

	public void setElectionMinTimeout(int electionMinTimeout) {
		this.electionMinTimeout = electionMinTimeout;
	}

	public int getElectionRangeTimeout() {
		return electionRangeTimeout;
	}

	public void setElectionRangeTimeout(int electionRangeTimeout) {
		this.electionRangeTimeout = electionRangeTimeout;
	}

	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public int getMessageSizeKB() {
		return messageSizeKB;
	}

	public void setMessageSizeKB(int messageSizeKB) {
		this.messageSizeKB = messageSizeKB;
	}

	public int getVerificationTimeout() {
		return verificationTimeout;
	}

	public void setVerificationTimeout(int verificationTimeout) {
		this.verificationTimeout = verificationTimeout;
	}

	public float getTransactionLogMaximumSizeGB() {
		return transactionLogMaximumSizeGB;
	}

	public void setTransactionLogMaximumSizeGB(float transactionLogMaximumSizeGB) {
		this.transactionLogMaximumSizeGB = transactionLogMaximumSizeGB;
	}

	public int getBatchUpdateInterval() {
		return batchUpdateInterval;
	}

	public void setBatchUpdateInterval(int batchUpdateInterval) {
		this.batchUpdateInterval = batchUpdateInterval;
	}
}
