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

public class ClusterConfig extends GroupTiming {
	private static final long serialVersionUID = 1L;

	private List<NodeInfo> nodes = new ArrayList<>();
	private List<ObserverRegistration> observerRegistrations = new ArrayList<>();
	private List<RepoInfo> initialRepositories = new ArrayList<>();
	private String initialStateChecksum;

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
		copy.copyTiming(this);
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
		return new ClusterGroupProperties().setElectionMinTimeout(getElectionMinTimeout())
			.setElectionRangeTimeout(getElectionRangeTimeout()).setHeartbeatInterval(getHeartbeatInterval())
			.setMessageSizeKB(getMessageSizeKB()).setVerificationTimeout(getVerificationTimeout())
			.setTransactionLogMaximumSizeGB(getTransactionLogMaximumSizeGB())
			.setBatchUpdateInterval(getBatchUpdateInterval());
	}


	/**
	 * A repository of the group and its transaction log channel (null until one is assigned).
	 */
	public static class RepoInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The channel a repository without one is sent with.
		 */
		public static final int NO_CHANNEL = -3;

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
