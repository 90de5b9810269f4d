// Stand-in for the cluster engine's repository manager, used once a cluster group is recorded,
// which needs a licence. It manages the local repositories like the plain manager; with no
// running cluster there is nothing to replicate to.
package com.zenvatra.raft.repository;

import com.zenvatra.graphdb.FederatedServiceAuthenticationResolver;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.ServerMaintenanceListener;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.RpcServer;
import com.zenvatra.raft.GraphDBReplicationCluster;
import com.zenvatra.raft.config.ClusterConfigService;
import com.zenvatra.raft.update.ExternalUpdateProcessor;

import java.io.File;

public class ClusterRepositoryManager extends GraphDBRepositoryManager {
	private final GraphDBReplicationCluster replicationCluster;
	private final Runnable onRepositoryChange;

	public ClusterRepositoryManager(File dataDir, ClusterConfigService clusterConfigService, RpcServer rpcServer,
		GraphDBRepositoryAccessChecker repositoryAccessChecker, ServerMaintenanceListener maintenanceListener,
		FederatedServiceAuthenticationResolver serviceAuthenticationResolver,
		ExternalUpdateProcessor updateProcessor, Runnable onRepositoryChange) {
		super(dataDir, repositoryAccessChecker, maintenanceListener, serviceAuthenticationResolver);
		this.onRepositoryChange = onRepositoryChange;
		this.replicationCluster = new GraphDBReplicationCluster(new ClusterGroup(false, clusterConfigService),
			clusterConfigService);
	}

	public GraphDBReplicationCluster getReplicationCluster() {
		return replicationCluster;
	}

	public void restartRepo(String repositoryId) {
		onRepositoryChange.run();
	}

	public void changeRepositoryID(String oldId, String newId) {
		onRepositoryChange.run();
	}

	public void propagateDEKRotation(String repositoryId) {
		onRepositoryChange.run();
	}
}
