/*
 * Answers whether a repository is of a given implementation kind. It reads the type string from
 * the location's stored configuration for the repository's ID and compares only the part after the
 * first colon.
 */
package com.zenvatra.forest.repositories;

import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;

import org.eclipse.rdf4j.repository.config.RepositoryConfig;

/**
 * Tells the kinds of repositories apart by the type in their configuration, whatever its prefix,
 * e.g. "fedx:FedXRepository".
 */
public final class RepositoryUtils {

    private RepositoryUtils() {
    }

    public static boolean isOntopRepository(SemanticRepository repository, SemanticLocation location) {
        return hasType(repository, location, "OntopRepository");
    }

    public static boolean isFedXRepository(SemanticRepository repository, SemanticLocation location) {
        return hasType(repository, location, "FedXRepository");
    }

    private static boolean hasType(SemanticRepository repository, SemanticLocation location, String type) {
        RepositoryConfig config = location.getRepositoryConfiguration(repository.getRepositoryID());
        String repositoryType = config == null ? null : config.getRepositoryImplConfig().getType();
        // When there is no colon, indexOf gives -1, so the whole type is compared. For
        // "fedx:FedXRepository" the comparison starts after index 4 and sees "FedXRepository". A
        // missing configuration or missing type gives false.
        return repositoryType != null && repositoryType.substring(repositoryType.indexOf(':') + 1).equals(type);
    }
}
