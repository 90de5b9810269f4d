// Stand-in for the cluster engine's changeable properties of a cluster group; a property left null
// is not changed.
package com.zenvatra.raft.config;

public class ClusterGroupProperties {
	private Integer electionMinTimeout;
	private Integer electionRangeTimeout;
	private Integer heartbeatInterval;
	private Integer messageSizeKB;
	private Integer verificationTimeout;
	private Float transactionLogMaximumSizeGB;
	private Integer batchUpdateInterval;

	public Integer getElectionMinTimeout() {
		return electionMinTimeout;
	}

	public ClusterGroupProperties setElectionMinTimeout(Integer electionMinTimeout) {
		this.electionMinTimeout = electionMinTimeout;
		return this;
	}

	public Integer getElectionRangeTimeout() {
		return electionRangeTimeout;
	}

	public ClusterGroupProperties setElectionRangeTimeout(Integer electionRangeTimeout) {
		this.electionRangeTimeout = electionRangeTimeout;
		return this;
	}

	public Integer getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public ClusterGroupProperties setHeartbeatInterval(Integer heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
		return this;
	}

	public Integer getMessageSizeKB() {
		return messageSizeKB;
	}

	public ClusterGroupProperties setMessageSizeKB(Integer messageSizeKB) {
		this.messageSizeKB = messageSizeKB;
		return this;
	}

	public Integer getVerificationTimeout() {
		return verificationTimeout;
	}

	public ClusterGroupProperties setVerificationTimeout(Integer verificationTimeout) {
		this.verificationTimeout = verificationTimeout;
		return this;
	}

	public Float getTransactionLogMaximumSizeGB() {
		return transactionLogMaximumSizeGB;
	}

	public ClusterGroupProperties setTransactionLogMaximumSizeGB(Float transactionLogMaximumSizeGB) {
		this.transactionLogMaximumSizeGB = transactionLogMaximumSizeGB;
		return this;
	}

	public Integer getBatchUpdateInterval() {
		return batchUpdateInterval;
	}

	public ClusterGroupProperties setBatchUpdateInterval(Integer batchUpdateInterval) {
		this.batchUpdateInterval = batchUpdateInterval;
		return this;
	}
}
