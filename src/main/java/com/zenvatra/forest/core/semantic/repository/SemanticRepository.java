package com.zenvatra.forest.core.semantic.repository;

import com.zenvatra.graphdb.GraphDBRepositoryManager;

import java.util.function.Function;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;

/**
 * A repository of a location, as its repository manager holds it.
 */
public class SemanticRepository {
	private final String repositoryID;
	private final RepositoryManager manager;
	private final boolean local;

	public SemanticRepository(String repositoryID, RepositoryManager manager, boolean local) {
		this.repositoryID = repositoryID;
		this.manager = manager;
		this.local = local;
	}

	public String getRepositoryID() {
		return repositoryID;
	}

	public boolean isLocal() {
		return local;
	}

	/**
	 * @return the repository; a local repository that is not running yet is handed out as a
	 * handle that reports itself uninitialised and starts the repository when it is first used
	 */
	public Repository getRepository() {
		if (manager instanceof GraphDBRepositoryManager localManager && localManager.hasRepositoryConfig(repositoryID)
			&& localManager.peekRepository(repositoryID) == null) {
			return new RepositoryWrapper() {
				@Override
				public Repository getDelegate() {
					return startedRepository();
				}

				@Override
				public boolean isInitialized() {
					return localManager.peekRepository(repositoryID) != null;
				}
			};
		}
		return startedRepository();
	}

	private Repository startedRepository() {
		Repository repository = manager.getRepository(repositoryID);
		if (repository == null) {
			throw new IllegalArgumentException("Repository '" + repositoryID + "' doesn't exist");
		}
		return repository;
	}

	public RepositoryConnection getConnection() {
		return getRepository().getConnection();
	}

	/**
	 * Runs the function on a connection of its own, closed afterwards.
	 */
	public <T> T ensureOpenRepositoryConnection(Function<RepositoryConnection, T> function) {
		try (RepositoryConnection connection = getConnection()) {
			return function.apply(connection);
		}
	}

	/**
	 * Shuts the repository down if it runs; the manager starts it again when it is next asked for.
	 */
	public void shutdown() {
		if (manager.getInitializedRepositoryIDs().contains(repositoryID)) {
			manager.getRepository(repositoryID).shutDown();
		}
	}
}
