/*
 * Runs this program, A, with a second instance, B, started as a child process once for the whole
 * class. The tests check that A can use B as a remote location: attaching it, creating a
 * repository there, importing and exploring data, monitoring and stopping queries, pinging,
 * reporting unusable locations, using a secured instance and restoring the location after a
 * restart. REST calls reach B through A via onB, which sends B's URL in the location header and,
 * optionally, the repository header. attach removes the URL first, and remoteB creates the
 * "remote" repository only when it is missing, because all tests share B and may run in any order.
 */
package com.zenvatra.forest.core.semantic;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.ProgramInstance;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.security.AuthType;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Instance A (this program) with another instance B of the program as its remote location.
 */
class RemoteLocationTest extends WorkbenchTestBase {
	static ProgramInstance b;
	@Autowired
	SemanticLocationManagement locations;
	@Autowired
	SemanticDataManagement dataManagement;
	@LocalServerPort
	int port;

	@BeforeAll
	static void startB() throws Exception {
		b = new ProgramInstance();
	}

	@AfterAll
	static void stopB() throws Exception {
		b.close();
	}

	/** Attaches the url afresh, with these credentials, and initialises it. */
	SemanticLocation attach(String url, AuthType authType, String user, String password) throws Exception {
		// Removing first keeps a location left by another test, possibly with other credentials,
		// from carrying over.
		locations.removeLocation(url);
		SemanticLocation location = locations.addRepositoryLocation(url, authType, user, password, null, false);
		// Callers read the error message and repository list right away, so the location is
		// initialised before it is returned.
		location.initializeAsNeeded();
		return location;
	}

	/** B attached, with the repository "remote" created through A. */
	SemanticLocation remoteB() throws Exception {
		SemanticLocation location = attach(b.url(), AuthType.NONE, null, null);
		// B outlives each test, so the repository may already exist from an earlier one.
		if (!location.getRepositoryIDs().contains("remote")) {
			location.createRepository(SemanticLocationTest.config("remote"));
		}
		return location;
	}

	/** Calls A (or the instance at base) with B as the location, and the repository when given. */
	ResponseEntity<String> onB(String base, HttpMethod method, String path, Object body, String repository) {
		HttpHeaders headers = new HttpHeaders();
		// The location header makes A act on B. An empty base means A itself, since the template
		// resolves relative paths to A's port; otherwise base is another instance's URL.
		headers.set(SemanticDataManagement.LOCATION_HEADER, b.url());
		if (repository != null) {
			headers.set(SemanticDataManagement.REPOSITORY_HEADER, repository);
		}
		return http.exchange(base + path, method, new HttpEntity<>(body, headers), String.class);
	}

	@Test
	void anotherInstanceIsAttachedWithItsRepositories() throws Exception {
		SemanticLocation location = remoteB();
		assertThat(location.getErrorMsg()).isNull();
		assertThat(location.getRepositoryIDs()).containsExactly("remote");
		assertThat(location.getRepositoryConfiguration("remote").getRepositoryImplConfig().getType())
			.isEqualTo("graphdb:SailRepository");
		// The repository exists on B only, so A's own current location does not list it.
		assertThat(dataManagement.getCurrentLocationOrThrow().getRepositoryIDs()).doesNotContain("remote");
	}

	@Test
	void importAndGraphExplorationActOnTheRemoteRepository() throws Exception {
		SemanticLocation location = remoteB();
		// The text import answers 202 because it runs in the background; awaitDone then polls for
		// it.
		assertThat(onB("", HttpMethod.POST, "/rest/repositories/remote/import/upload/text", Map.of("name", "b.ttl",
			"format", "text/turtle", "context", "urn:g:b", "data", "<urn:b> <" + RDFS.LABEL + "> \"Bee\" ."), "remote")
			.getStatusCode().value()).isEqualTo(202);
		awaitDone("b.ttl");
		// One triple was imported into the named graph urn:g:b, so its size is 1.
		assertThat(location.getRepository("remote").<Long>ensureOpenRepositoryConnection(
			c -> c.size(Values.iri("urn:g:b")))).isEqualTo(1L);
		// The node label comes from the rdfs:label of urn:b, read on B through A.
		assertThat(onB("", HttpMethod.GET, "/rest/explore-graph/node?config=default&iri=urn:b", null, "remote")
			.getBody()).contains("\"label\":\"Bee\"");
	}

	/** Waits until B's list of imports, read through A, shows the import done. */
	void awaitDone(String name) throws Exception {
		// Polls up to 100 times, 50 ms apart (about five seconds), reading the JSON array of
		// imports and matching both the name and the status DONE.
		for (int i = 0; i < 100; i++) {
			for (JsonNode entry : new ObjectMapper().readTree(onB("", HttpMethod.GET,
				"/rest/repositories/remote/import/upload", null, "remote").getBody())) {
				if (entry.get("name").asText().equals(name) && entry.get("status").asText().equals("DONE")) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " not imported");
	}

	@Test
	void fileUploadedThroughThisInstanceIsImportedOnTheRemote() throws Exception {
		SemanticLocation location = remoteB();
		Path file = Files.createTempDirectory("upload").resolve("u.ttl");
		Files.writeString(file, "<urn:u> <urn:p> \"up\" .");
		HttpHeaders json = new HttpHeaders();
		json.setContentType(MediaType.APPLICATION_JSON);
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		// The settings part carries its own JSON content type, so it is read as an object, while
		// the file part carries the Turtle file.
		parts.add("importSettings", new HttpEntity<>(Map.of("name", "u.ttl", "context", "urn:g:u"), json));
		parts.add("file", new FileSystemResource(file));
		String upload = "/rest/repositories/remote/import/upload/";
		assertThat(onB("", HttpMethod.POST, upload + "file", parts, "remote").getStatusCode().value()).isEqualTo(202);
		awaitDone("u.ttl");
		assertThat(location.getRepository("remote").<Long>ensureOpenRepositoryConnection(
			c -> c.size(Values.iri("urn:g:u")))).isEqualTo(1L);
		// Without the file part, the same settings go to update/file, which updates the existing
		// task instead of uploading again.
		parts.remove("file");
		assertThat(onB("", HttpMethod.POST, upload + "update/file", parts, "remote").getBody()).isEqualTo("Task updated.");
	}

	@Test
	void nodePropertiesOfTheRemoteUseItsNamespaces() throws Exception {
		// The Turtle prefix ex is what the properties answer later shows as ex:name.
		try (RepositoryConnection connection = remoteB().getRepository("remote").getConnection()) {
			connection.add(new StringReader("@prefix ex: <http://example.org/> . ex:n ex:name \"N\" ."), RDFFormat.TURTLE);
		}
		String path = "/rest/explore-graph/properties?config=default&iri=http://example.org/n";
		HttpHeaders onlyRepository = new HttpHeaders();
		onlyRepository.set(SemanticDataManagement.REPOSITORY_HEADER, "remote");
		// The same request sent straight to B, with only the repository header, gives the answer
		// that the call through A must equal.
		String local = http.exchange(b.url() + path, HttpMethod.GET, new HttpEntity<>(onlyRepository), String.class).getBody();
		assertThat(onB("", HttpMethod.GET, path, null, "remote").getBody()).isEqualTo(local).contains("ex:name");
	}

	@Test
	void monitorsReadAndStopTheQueriesOfTheRemoteRepository() throws Exception {
		SemanticRepository repository = remoteB().getRepository("remote");
		// Four independent triple patterns make a cross product. With the 300 triples inserted
		// below, that is 300^4 = 8.1 billion rows, so the count runs long enough to be seen and
		// stopped.
		String query = "SELECT (COUNT(*) AS ?n) { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l }";
		try (RepositoryConnection connection = repository.getConnection()) {
			connection.prepareUpdate("INSERT DATA { " + String.join(" ", IntStream.range(0, 300)
				.mapToObj(i -> "<urn:s" + i + "> <urn:p> " + i + " .").toList()) + " }").execute();
		}
		// The query runs on another thread, and any exception is returned rather than thrown so
		// the test can check why it ended.
		CompletableFuture<Throwable> run = CompletableFuture.supplyAsync(() -> {
			try (RepositoryConnection connection = repository.getConnection()) {
				connection.prepareTupleQuery(query).evaluate().hasNext();
				return null;
			} catch (Throwable e) {
				return e;
			}
		});
		String queries = "[]";
		// Polls the monitor up to 100 times, 100 ms apart, until the query list is no longer the
		// empty JSON array.
		for (int i = 0; i < 100 && queries.equals("[]"); i++) {
			Thread.sleep(100);
			queries = onB("", HttpMethod.GET, "/rest/monitor/query", null, "remote").getBody();
		}
		JsonNode record = new ObjectMapper().readTree(queries).get(0);
		assertThat(record.get("sparqlString").asText()).isEqualTo(query);
		// The operations summary for the remote repository reports one running query.
		assertThat(onB("", HttpMethod.GET, "/rest/monitor/remote/operations", null, "remote").getBody())
			.isEqualTo("{\"status\":\"INFORMATION\",\"allRunningOperations\":[{\"value\":\"1\","
				+ "\"status\":\"INFORMATION\",\"type\":\"queries\"}]}");
		// Deleting by trackId stops the query, and the waiting thread then ends with an error
		// saying it was stopped on request.
		assertThat(onB("", HttpMethod.DELETE, "/rest/monitor/query?queryId=" + record.get("trackId").asText(), null,
			"remote").getStatusCode().value()).isEqualTo(200);
		assertThat(run.get(20, TimeUnit.SECONDS)).hasMessageContaining("was stopped on request");
	}

	@Test
	void nodesPingEachOther() throws Exception {
		// A's own port answers with 200 and an empty message. A port from freePort has its socket
		// already closed, so that ping gives 417 and a refused connection.
		LocationPingResult ping = remoteB().pingLocationWithSigningHttpClient("http://localhost:" + port, true);
		assertThat(ping.getStatus()).isEqualTo(200);
		assertThat(ping.getMessage()).isEmpty();
		LocationPingResult failed = remoteB().pingLocationWithSigningHttpClient("http://localhost:" + freePort(), true);
		assertThat(failed.getStatus()).isEqualTo(417);
		assertThat(failed.getMessage()).contains("refused");
	}

	@Test
	void locationsThatCannotBeUsedSayWhy() throws Exception {
		String self = "http://localhost:" + port;
		String down = "http://localhost:" + freePort();
		// A's own URL is reported as a recursive location, and a closed port as a refused
		// connection. Both are removed afterwards so they do not stay among A's locations.
		assertThat(attach(self, AuthType.NONE, null, null).getErrorMsg())
			.isEqualTo("Cannot connect to location Recursive location detected");
		assertThat(attach(down, AuthType.NONE, null, null).getErrorMsg()).startsWith("Cannot connect to location ")
			.contains("refused");
		locations.removeLocation(self);
		locations.removeLocation(down);
	}

	@Test
	void aSecuredInstanceTakesTheLocationsCredentials() throws Exception {
		// A and the secured instance get the same token secret, which the SIGNATURE attempt below
		// relies on. It is cleared in finally so other tests do not see it.
		System.setProperty("graphdb.auth.token.secret", "shared");
		try (ProgramInstance secured = new ProgramInstance("graphdb.auth.security.enabled=true",
			"graphdb.auth.token.secret=shared")) {
			String url = secured.url();
			// B answers wrong Basic credentials with 403 (not 401), so the message is the 403 one
			assertThat(attach(url, AuthType.BASIC, "admin", "wrong").getErrorMsg()).isEqualTo("Cannot connect to "
				+ "location Not a valid GraphDB instance or the provided user for authentication is not an admin");
			// Both auth types must attach without error and allow creating a repository. Each
			// repository is named by its auth type so the two do not clash.
			for (AuthType authType : List.of(AuthType.BASIC, AuthType.SIGNATURE)) {
				SemanticLocation location = attach(url, authType, "admin", "root");
				assertThat(location.getErrorMsg()).isNull();
				location.createRepository(SemanticLocationTest.config("secured" + authType));
				assertThat(location.getRepositoryIDs()).contains("secured" + authType);
			}
			// A's own current location pings the secured instance and expects 200.
			LocationPingResult ping = dataManagement.getCurrentLocationOrThrow().pingLocationWithSigningHttpClient(url, false);
			assertThat(ping.getStatus()).isEqualTo(200);
			locations.removeLocation(url);
		} finally {
			System.clearProperty("graphdb.auth.token.secret");
		}
	}

	@Test
	void aRemoteLocationInUseIsRestoredAfterARestartAndRemoved() throws Exception {
		// The request on B through A comes before settings.json is copied, so the copy is taken
		// while B is in use.
		remoteB();
		onB("", HttpMethod.GET, "/rest/explore-graph/node?config=default&iri=urn:b", null, "remote");
		Path work = Files.createTempDirectory("work");
		Files.createDirectories(work.resolve("workbench"));
		// The restarted instance gets a work directory holding a copy of A's workbench settings,
		// so it starts from A's saved locations.
		Files.copy(Path.of(Config.getWorkDirectory(), "workbench", "settings.json"), work.resolve("workbench/settings.json"));
		try (ProgramInstance restarted = new ProgramInstance("graphdb.home.work=" + work)) {
			// the program answers before its locations are set up; then it says it has an active one
			for (int i = 0; i < 100 && !"true".equals(http.getForEntity(restarted.url() + "/rest/locations/id",
				String.class).getHeaders().getFirst(SemanticLocation.HAS_ACTIVE_LOCATION_HEADER)); i++) {
				Thread.sleep(100);
			}
			// No repository header is sent, so a 200 here depends on what the restarted instance
			// restored from the copied settings.
			ResponseEntity<String> node = onB(restarted.url(), HttpMethod.GET,
				"/rest/explore-graph/node?config=default&iri=urn:b", null, null);
			assertThat(node.getStatusCode().value()).as(node.getBody()).isEqualTo(200);
		}
		// Removing B must also drop it from A's settings file on disk, not only from the in-memory
		// list.
		locations.removeLocation(b.url());
		assertThat(locations.getLocationURIs()).doesNotContain(b.url());
		assertThat(Files.readString(Path.of(Config.getWorkDirectory(), "workbench", "settings.json")))
			.doesNotContain(b.url());
	}
}
