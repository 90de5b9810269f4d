// Stand-in for the cluster engine's cluster group configuration: the nodes of the group, its
// timing and size properties, the repositories it started with and its id (the initial state
// checksum).
package com.zenvatra.raft.config;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.cluster.observer.grpc.ObserverRegistration;
import com.zenvatra.graphdb.raft.grpc.NodeInfo;
import com.zenvatra.graphdb.raft.grpc.RepositoryInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ClusterConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_ELECTION_MIN_TIMEOUT = 8000;
	public static final int DEFAULT_ELECTION_RANGE_TIMEOUT = 6000;
	public static final int DEFAULT_HEARTBEAT_INTERVAL = 2000;
	public static final int DEFAULT_MESSAGE_SIZE_KB = 64;
	public static final int DEFAULT_VERIFICATION_TIMEOUT = 1500;
	public static final float DEFAULT_TRANSACTION_LOG_MAXIMUM_SIZE_GB = 50;
	public static final int DEFAULT_BATCH_UPDATE_INTERVAL = 200;

	private List<NodeInfo> nodes = new ArrayList<>();
	private List<ObserverRegistration> observerRegistrations = new ArrayList<>();
	private List<RepoInfo> initialRepositories = new ArrayList<>();
	private String initialStateChecksum;
	private int electionMinTimeout = DEFAULT_ELECTION_MIN_TIMEOUT;
	private int electionRangeTimeout = DEFAULT_ELECTION_RANGE_TIMEOUT;
	private int heartbeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
	private int messageSizeKB = DEFAULT_MESSAGE_SIZE_KB;
	private int verificationTimeout = DEFAULT_VERIFICATION_TIMEOUT;
	private float transactionLogMaximumSizeGB = DEFAULT_TRANSACTION_LOG_MAXIMUM_SIZE_GB;
	private int batchUpdateInterval = DEFAULT_BATCH_UPDATE_INTERVAL;

	public ClusterConfig() {
	}

	public ClusterConfig(List<NodeInfo> nodes) {
		setNodes(nodes);
	}

	public ClusterConfig copy() {
		ClusterConfig copy = new ClusterConfig(nodes);
		copy.observerRegistrations = new ArrayList<>(observerRegistrations);
		initialRepositories.forEach(repo -> copy.initialRepositories.add(
			new RepoInfo().setRepositoryId(repo.getRepositoryId()).setChannel(repo.getChannel())));
		copy.initialStateChecksum = initialStateChecksum;
		copy.electionMinTimeout = electionMinTimeout;
		copy.electionRangeTimeout = electionRangeTimeout;
		copy.heartbeatInterval = heartbeatInterval;
		copy.messageSizeKB = messageSizeKB;
		copy.verificationTimeout = verificationTimeout;
		copy.transactionLogMaximumSizeGB = transactionLogMaximumSizeGB;
		copy.batchUpdateInterval = batchUpdateInterval;
		return copy;
	}

	public List<NodeInfo> getNodes() {
		return nodes;
	}

	public void setNodes(List<NodeInfo> nodes) {
		this.nodes = new ArrayList<>(nodes);
	}

	public Stream<String> streamRpcNodes() {
		return nodes.stream().map(NodeInfo::getRpcAddress);
	}

	/**
	 * @return this node's entry in the group, by its RPC address; null when the group leaves it out
	 */
	public NodeInfo getExternalAddress() {
		return nodes.stream().filter(node -> node.getRpcAddress().equals(Config.getRPCAddress())).findFirst()
			.orElse(null);
	}

	public List<ObserverRegistration> getObserverRegistrations() {
		return observerRegistrations;
	}

	public void setObserverRegistrations(List<ObserverRegistration> observerRegistrations) {
		this.observerRegistrations = observerRegistrations;
	}

	public List<RepoInfo> getInitialRepositories() {
		return initialRepositories;
	}

	public void setInitialRepositories(List<RepoInfo> initialRepositories) {
		this.initialRepositories = initialRepositories;
	}

	public String getInitialStateChecksum() {
		return initialStateChecksum;
	}

	public void setInitialStateChecksum(String initialStateChecksum) {
		this.initialStateChecksum = initialStateChecksum;
	}

	public ClusterGroupProperties getProperties() {
		return new ClusterGroupProperties().setElectionMinTimeout(electionMinTimeout)
			.setElectionRangeTimeout(electionRangeTimeout).setHeartbeatInterval(heartbeatInterval)
			.setMessageSizeKB(messageSizeKB).setVerificationTimeout(verificationTimeout)
			.setTransactionLogMaximumSizeGB(transactionLogMaximumSizeGB).setBatchUpdateInterval(batchUpdateInterval);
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

	/**
	 * A repository of the group and its transaction log channel (null until one is assigned).
	 */
	public static class RepoInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The channel a repository without one is sent with.
		 */
		private static final int NO_CHANNEL = -3;

		private String repositoryId;
		private Integer channel;

		public RepoInfo() {
		}

		public RepoInfo(RepositoryInfo info) {
			this.repositoryId = info.getRepository();
			this.channel = info.getChannel() == NO_CHANNEL ? null : info.getChannel();
		}

		public String getRepositoryId() {
			return repositoryId;
		}

		public RepoInfo setRepositoryId(String repositoryId) {
			this.repositoryId = repositoryId;
			return this;
		}

		public Integer getChannel() {
			return channel;
		}

		public RepoInfo setChannel(Integer channel) {
			this.channel = channel;
			return this;
		}
	}
}
