// Stand-in for the database engine's repository rename: the repository is stopped, its folder
// moved to the new id and its configuration stored under the new id.
package com.zenvatra.trree.repository;

import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.manager.LocalRepositoryManager;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;

public class RenameRepoService {
	private static final RenameRepoService INSTANCE = new RenameRepoService();

	public static RenameRepoService getInstance() {
		return INSTANCE;
	}

	public void updateRepoId(String oldId, String newId, RepositoryManager manager) {
		if (manager.hasRepositoryConfig(newId)) {
			throw new RepositoryException("Repository " + newId + " already exists.");
		}
		if (!(manager instanceof LocalRepositoryManager localManager)) {
			throw new RepositoryException("Only local repositories can be renamed.");
		}
		RepositoryConfig config = manager.getRepositoryConfig(oldId);
		if (manager.getInitializedRepositoryIDs().contains(oldId)) {
			manager.getRepository(oldId).shutDown();
		}
		try {
			Files.move(localManager.getRepositoryDir(oldId).toPath(), localManager.getRepositoryDir(newId).toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot rename repository " + oldId + " to " + newId, e);
		}
		config.setID(newId);
		manager.addRepositoryConfig(config);
	}
}
