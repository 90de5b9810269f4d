/*
 * Shared fixture for the recovery tests. Before each test it takes the current semantic location,
 * removes rec1 and rec2 if they exist, recreates them and inserts two statements into each, so
 * every test starts at a count of 2 per repository. update and count open and close a connection
 * on each call. options selects repository data for the named repositories, or for both when none
 * are named.
 */
package com.zenvatra.forest.recovery;

import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.util.List;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Two repositories with two statements each, made afresh before every test.
 */
public abstract class RecoveryTestBase extends WorkbenchTestBase {
	/**
	 * The order matters: backups list rec1 before rec2, and tests compare with this list.
	 */
	static final List<String> REPOSITORIES = List.of("rec1", "rec2");

	@Autowired
	RecoveryService recovery;
	@Autowired
	SemanticDataManagement dataManagement;
	SemanticLocation location;

	@BeforeEach
	void twoRepositoriesWithData() throws Exception {
		location = dataManagement.getCurrentLocationOrThrow();
		for (String id : REPOSITORIES) {
			// A repository left over from an earlier test is dropped, so its data cannot carry
			// into this one.
			if (location.containsRepository(id)) {
				location.removeRepository(id);
			}
			location.createRepository(SemanticLocationTest.config(id));
			// One subject and predicate with two literal objects gives two statements.
			update(id, "INSERT DATA { <urn:a> <urn:p> \"x\" , \"y\" }");
		}
	}

	void update(String id, String update) {
		try (RepositoryConnection connection = location.getRepository(id).getConnection()) {
			connection.prepareUpdate(update).execute();
		}
	}

	long count(String id) {
		try (RepositoryConnection connection = location.getRepository(id).getConnection()) {
			// size counts every statement in the repository, which is 2 after setup.
			return connection.size();
		}
	}

	static SnapshotOptions options(String... repositories) {
		// An empty argument list falls back to both test repositories.
		return new SnapshotOptions().setWithRepositoryData(true)
			.setRepositories(List.of(repositories.length == 0 ? REPOSITORIES.toArray(String[]::new) : repositories));
	}
}
