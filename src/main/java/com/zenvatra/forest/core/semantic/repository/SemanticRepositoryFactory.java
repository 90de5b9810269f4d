/*
 * Spring component whose every call returns a new SemanticRepository, with no lookup, check or
 * caching.
 */
package com.zenvatra.forest.core.semantic.repository;

import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.springframework.stereotype.Component;

/**
 * Makes the repository handles of the locations.
 */
@Component
public class SemanticRepositoryFactory {

	public SemanticRepository create(String repositoryID, RepositoryManager manager, boolean local) {
		return new SemanticRepository(repositoryID, manager, local);
	}
}
