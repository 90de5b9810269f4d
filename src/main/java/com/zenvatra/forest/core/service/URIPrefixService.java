package com.zenvatra.forest.core.service;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.springframework.stereotype.Service;

/**
 * Writes IRIs short, by the namespace prefixes of a repository.
 */
@Service
public class URIPrefixService {

	/**
	 * @return prefix:rest by the longest namespace of the repository that the IRI starts with, else
	 * the IRI in full
	 */
	public String getShortIri(RepositoryConnection connection, IRI iri) {
		String value = iri.stringValue();
		Namespace best = null;
		try (RepositoryResult<Namespace> namespaces = connection.getNamespaces()) {
			for (Namespace namespace : namespaces) {
				if (value.startsWith(namespace.getName())
					&& (best == null || namespace.getName().length() > best.getName().length())) {
					best = namespace;
				}
			}
		}
		return best == null ? value : best.getPrefix() + ":" + value.substring(best.getName().length());
	}
}
