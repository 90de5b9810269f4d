// Stand-in for the database server's repository manager: RDF4J's LocalRepositoryManager over the
// data directory (<data>/repositories/<id>/config.ttl), with a maintenance lock per repository,
// restart, the running state of each repository, a look at a repository without starting it and
// whether a cluster is being created on it.
package com.zenvatra.graphdb;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;

public class GraphDBRepositoryManager extends LocalRepositoryManager {
	public enum RepositoryState {
		INACTIVE,
		RESTARTING,
		RUNNING
	}

	private final ServerMaintenanceListener maintenanceListener;
	private final Map<String, ReentrantLock> maintenanceLocks = new ConcurrentHashMap<>();
	private final Set<String> restarting = ConcurrentHashMap.newKeySet();
	private volatile boolean createClusterInProgress;
	private volatile boolean addNodeInProgress;

	public GraphDBRepositoryManager(File dataDir, GraphDBRepositoryAccessChecker repositoryAccessChecker,
		ServerMaintenanceListener maintenanceListener,
		FederatedServiceAuthenticationResolver serviceAuthenticationResolver) {
		super(dataDir);
		this.maintenanceListener = maintenanceListener;
	}

	public ServerMaintenanceListener getMaintenanceListener() {
		return maintenanceListener;
	}

	/**
	 * Marks a cluster creation on this node as running, until it completes.
	 */
	public void startClusterCreation() {
		createClusterInProgress = true;
	}

	public void completeClusterCreation() {
		createClusterInProgress = false;
	}

	public boolean isCreateClusterInProgress() {
		return createClusterInProgress;
	}

	/**
	 * Marks the adding of nodes to a cluster as running on this node, until it completes.
	 */
	public void startClusterCreationForAddNode() {
		addNodeInProgress = true;
	}

	public void completeClusterCreationForAddNode() {
		addNodeInProgress = false;
	}

	public boolean isAddNodeInProgress() {
		return addNodeInProgress;
	}

	/**
	 * Runs the action while no other maintenance of the repository runs.
	 */
	public void executeUnderMaintenanceLock(String repositoryId, Runnable action) {
		ReentrantLock lock = maintenanceLocks.computeIfAbsent(repositoryId, id -> new ReentrantLock());
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Shuts the repository down and starts it again.
	 */
	public void restartRepository(String repositoryId) {
		executeUnderMaintenanceLock(repositoryId, () -> {
			restarting.add(repositoryId);
			try {
				Repository repository = peekRepository(repositoryId);
				if (repository != null) {
					repository.shutDown();
				}
				getRepository(repositoryId);
			} finally {
				restarting.remove(repositoryId);
			}
		});
	}

	/**
	 * @return the running repository, or null when it is not running; it is not started
	 */
	public Repository peekRepository(String repositoryId) {
		if (!getInitializedRepositoryIDs().contains(repositoryId)) {
			return null;
		}
		Repository repository = getRepository(repositoryId);
		return repository.isInitialized() ? repository : null;
	}

	public Map<String, RepositoryState> getRepositoryIDsWithState() {
		Map<String, RepositoryState> states = new LinkedHashMap<>();
		for (String id : getRepositoryIDs()) {
			states.put(id, restarting.contains(id) ? RepositoryState.RESTARTING
				: peekRepository(id) != null ? RepositoryState.RUNNING : RepositoryState.INACTIVE);
		}
		return states;
	}
}
