// Stand-in for the cluster engine's timing and size properties of a cluster group, with their
// defaults; shared by the group configuration and the request that creates a group.
package com.zenvatra.raft.config;

import java.io.Serializable;

abstract class GroupTiming implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_ELECTION_MIN_TIMEOUT = 8000;
	public static final int DEFAULT_ELECTION_RANGE_TIMEOUT = 6000;
	public static final int DEFAULT_HEARTBEAT_INTERVAL = 2000;
	public static final int DEFAULT_MESSAGE_SIZE_KB = 64;
	public static final int DEFAULT_VERIFICATION_TIMEOUT = 1500;
	public static final float DEFAULT_TRANSACTION_LOG_MAXIMUM_SIZE_GB = 50;
	public static final int DEFAULT_BATCH_UPDATE_INTERVAL = 200;

	private int electionMinTimeout = DEFAULT_ELECTION_MIN_TIMEOUT;
	private int electionRangeTimeout = DEFAULT_ELECTION_RANGE_TIMEOUT;
	private int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
	private int messageSizeKB = DEFAULT_MESSAGE_SIZE_KB;
	private int verificationTimeout = DEFAULT_VERIFICATION_TIMEOUT;
	private float transactionLogMaximumSizeGB = DEFAULT_TRANSACTION_LOG_MAXIMUM_SIZE_GB;
	private int batchUpdateInterval = DEFAULT_BATCH_UPDATE_INTERVAL;

	/**
	 * Takes the properties of the other group.
	 */
	protected void copyTiming(GroupTiming other) {
		electionMinTimeout = other.electionMinTimeout;
		electionRangeTimeout = other.electionRangeTimeout;
		heartbeatInterval = other.heartbeatInterval;
		messageSizeKB = other.messageSizeKB;
		verificationTimeout = other.verificationTimeout;
		transactionLogMaximumSizeGB = other.transactionLogMaximumSizeGB;
		batchUpdateInterval = other.batchUpdateInterval;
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
