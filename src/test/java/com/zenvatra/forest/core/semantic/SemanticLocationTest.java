/*
 * Exercises A's local system location and its location registry. It creates, renames, restarts and
 * removes repositories, checks that bad repository configurations are refused, and attaches,
 * checks and detaches SPARQL, Ontopic and remote locations. config builds the Turtle repository
 * configurations that RemoteLocationTest also uses. count and addData each open a connection and
 * close it on return.
 */
package com.zenvatra.forest.core.semantic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.graphdb.FederatedServiceAuthenticationResolver;
import com.zenvatra.graphdb.security.AuthType;
import com.zenvatra.raft.config.DisabledClusterConfigService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.protocol.BasicHttpContext;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SemanticLocationTest extends WorkbenchTestBase {
	@Autowired
	SemanticLocationManagement locations;
	@Autowired
	SemanticDataManagement dataManagement;

	/**
	 * A repository configuration; the type is "graphdb:SailRepository" unless given.
	 */
	public static ByteArrayInputStream config(String id, String... type) {
		// One extra argument replaces the repository type and switches the sail to an in-memory
		// store; any further arguments are ignored.
		String repositoryType = type.length > 0 ? type[0] : "graphdb:SailRepository";
		String sailType = type.length > 0 ? "openrdf:MemoryStore" : "graphdb:Sail";
		// A null id leaves out rep.id entirely, which lets the test reach the missing-ID error.
		return new ByteArrayInputStream(("@prefix config: <tag:rdf4j.org,2023:config/> .\n"
			+ "[] a config:Repository ; " + (id == null ? "" : "config:rep.id \"" + id + "\" ; ")
			+ "config:rep.impl [ config:rep.type \"" + repositoryType + "\" ; "
			+ "config:sail.impl [ config:sail.type \"" + sailType + "\" ] ] .").getBytes(StandardCharsets.UTF_8));
	}

	static long count(SemanticLocation location, String repositoryId) {
		try (RepositoryConnection connection = location.getRepository(repositoryId).getConnection()) {
			return connection.size();
		}
	}

	static void addData(SemanticLocation location, String repositoryId) {
		try (RepositoryConnection connection = location.getRepository(repositoryId).getConnection()) {
			// Inserts two triples with the same subject and predicate, so count reports 2
			// afterwards.
			connection.prepareUpdate("INSERT DATA { <urn:a> <urn:p> \"x\" , \"y\" }").execute();
		}
	}

	@Test
	void repositoriesAreCreatedUsedAndSurviveARestart() throws Exception {
		SemanticLocation system = dataManagement.getCurrentLocationOrThrow();
		assertThat(system.isSystem()).isTrue();
		system.createRepository(config("core1"));
		assertThat(system.getRepositoryIDs()).contains("core1");
		addData(system, "core1");
		assertThat(count(system, "core1")).isEqualTo(2);

		// CORE1 is refused as existing although it differs from core1 only in case, and an ID
		// containing a space is refused as invalid.
		assertThatThrownBy(() -> system.createRepository(config("CORE1")))
			.hasMessage("Repository CORE1 already exists.");
		assertThatThrownBy(() -> system.createRepository(config("a b"))).hasMessage("Invalid repository ID a b");
		assertThatThrownBy(() -> system.createRepository(config(null)))
			.hasMessage("No repositoryID found in configuration file.");

		// After shutdown, initializeAsNeeded starts the system location again, and the data
		// written before is still there.
		system.shutdown();
		// a local location that was never started is started for the call
		SemanticLocation fresh = new SemanticLocation(null, Files.createTempDirectory("fresh").toString(), AuthType.NONE,
			LocationType.GDB, null, null, null, "fresh", null, null, DisabledClusterConfigService.INSTANCE, null, null, null, false);
		assertThat(fresh.getCurrentLocationRepositoryIds()).isEmpty();
		system.initializeAsNeeded();
		assertThat(count(system, "core1")).isEqualTo(2);
	}

	@Test
	void repositoriesAreRenamedRestartedAndRemoved() throws Exception {
		SemanticLocation system = dataManagement.getCurrentLocationOrThrow();
		system.createRepository(config("core2"));
		addData(system, "core2");
		// getRepositoryConfig parses the config stream; the new ID core3 replaces core2, and the
		// two triples follow it.
		system.editRepositoryConfiguration(system.getRepositoryConfig(config("core2")), "core3");
		assertThat(system.getRepositoryIDs()).contains("core3").doesNotContain("core2");
		assertThat(count(system, "core3")).isEqualTo(2);

		// restartRepository returns a future, and join waits for it so the count reads the
		// restarted repository.
		system.restartRepository("core3").join();
		assertThat(count(system, "core3")).isEqualTo(2);

		// rotateDEK fails on core3 because storage encryption is not configured, and on plain
		// because its type is not a GraphDB repository.
		assertThatThrownBy(() -> system.rotateDEK("core3")).hasMessage("storage encryption is not configured");
		system.createRepository(config("plain", "openrdf:SailRepository"));
		assertThatThrownBy(() -> system.rotateDEK("plain")).hasMessageContaining("is not a GraphDB repository");

		assertThat(system.removeRepository("core3")).isTrue();
		assertThat(system.getRepositoryIDs()).doesNotContain("core3");
	}

	@Test
	void locationsAreAttachedCheckedAndDetached() throws Exception {
		locations.addLocation("http://localhost:1/sparql", AuthType.BASIC, LocationType.SPARQL, "u", "p", null, false);
		locations.addLocation("http://localhost:1/ontopic", null, LocationType.ONTOPIC, "id", "secret", null, false);
		assertThat(locations.getLocationURIs()).contains("http://localhost:1/sparql", "http://localhost:1/ontopic");

		// Each add method checks its credentials: an empty or null user, password, client ID or
		// secret raises the matching error constant.
		assertThatThrownBy(() -> locations.addSPARQLLocation("http://localhost:1/x", "", "p", false))
			.hasMessage(SemanticLocationManagement.ERROR_USERNAME_REQUIRED);
		assertThatThrownBy(() -> locations.addSPARQLLocation("http://localhost:1/x", "u", null, false))
			.hasMessage(SemanticLocationManagement.ERROR_PASSWORD_REQUIRED);
		assertThatThrownBy(() -> locations.addOntopicLocation("http://localhost:1/x", null, "s", false))
			.hasMessage(SemanticLocationManagement.ERROR_CLIENT_ID_REQUIRED);
		assertThatThrownBy(() -> locations.addOntopicLocation("http://localhost:1/x", "id", "", false))
			.hasMessage(SemanticLocationManagement.ERROR_SECRET_REQUIRED);
		// A URL with a scheme other than http or https is refused with this message.
		assertThatThrownBy(() -> locations.addRepositoryLocation("ftp://host/x", AuthType.NONE, null, null, null, false))
			.hasMessage("ftp://host/x is not a valid location. We accept http(s) URLs");

		// the location's credentials go to its own URLs only
		FederatedServiceAuthenticationResolver resolver = locations.getServiceAuthenticationResolver();
		// The second URL shares the text prefix but not the path segment, so it must not receive
		// the SPARQL location's credentials.
		for (String url : List.of("http://localhost:1/sparql/x", "http://localhost:1/sparqlx")) {
			HttpRequestWrapper request = HttpRequestWrapper.wrap(new HttpGet(url));
			resolver.authorizeRequest(request, new BasicHttpContext());
			assertThat(request.containsHeader("Authorization")).as(url).isEqualTo(url.contains("/sparql/"));
		}

		// The trailing slash still removes the location that was added without one.
		locations.removeLocation("http://localhost:1/sparql/");
		locations.removeLocation("http://localhost:1/ontopic");
		assertThat(locations.getLocationURIs()).doesNotContain("http://localhost:1/sparql", "http://localhost:1/ontopic");
	}
}
