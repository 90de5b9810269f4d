// Stand-in for the database engine's entity pool of a store: the distinct values the store holds.
// Storage encryption is not configured in the stand-in.
package com.zenvatra.trree.entitypool.impl;

import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.entitypool.impl.storage.encryption.EncryptionConfiguration;
import com.zenvatra.trree.entitypool.impl.storage.encryption.KeyProvider;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailConnection;

public class TransactionalEntityPool {
	private final OwlimSchemaRepository store;

	public TransactionalEntityPool(OwlimSchemaRepository store) {
		this.store = store;
	}

	/**
	 * @return the number of distinct subjects, predicates, objects and graphs in the store
	 */
	public long size() {
		Set<Value> entities = new HashSet<>();
		try (SailConnection connection = store.getConnection();
			var statements = connection.getStatements(null, null, null, true)) {
			while (statements.hasNext()) {
				Statement st = statements.next();
				entities.add(st.getSubject());
				entities.add(st.getPredicate());
				entities.add(st.getObject());
				if (st.getContext() != null) {
					entities.add(st.getContext());
				}
			}
		}
		return entities.size();
	}

	public void resetEncryptor(String repositoryDir, KeyProvider keyProvider) {
		throw EncryptionConfiguration.notConfigured();
	}
}
