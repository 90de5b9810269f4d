// Stand-in for the database engine's vocabulary of store settings in a repository configuration.
package com.zenvatra.trree.config;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

public final class OWLIMSailSchema {
	public static final String NAMESPACE = "http://www.zenvatra.com/config/graphdb#";
	public static final IRI storageEncryption = SimpleValueFactory.getInstance().createIRI(NAMESPACE,
		"storage-encryption");

	private OWLIMSailSchema() {
	}
}
