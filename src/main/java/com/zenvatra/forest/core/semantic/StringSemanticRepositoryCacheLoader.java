/*
 * A Guava cache loader that builds a repository handle for each repository ID on a cache miss, all
 * bound to the manager and local flag given at construction.
 */
package com.zenvatra.forest.core.semantic;

import com.google.common.cache.CacheLoader;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.semantic.repository.SemanticRepositoryFactory;

import org.eclipse.rdf4j.repository.manager.RepositoryManager;

/**
 * Loads a location's repository handles by repository ID from its current manager.
 */
public class StringSemanticRepositoryCacheLoader extends CacheLoader<String, SemanticRepository> {
	private final RepositoryManager manager;
	private final SemanticRepositoryFactory repositoryFactory;
	private final boolean local;

	public StringSemanticRepositoryCacheLoader(RepositoryManager manager, SemanticRepositoryFactory repositoryFactory,
		boolean local) {
		this.manager = manager;
		this.repositoryFactory = repositoryFactory;
		this.local = local;
	}

	@Override
	public SemanticRepository load(String repositoryID) {
		// Creates the handle without checking that the repository exists, so an unknown ID fails
		// only when the handle's repository is first asked for.
		return repositoryFactory.create(repositoryID, manager, local);
	}
}
