/*
 * Drives the import REST API of repository "impex" for pasted text, uploaded files, URLs and files
 * in a server directory. Imports run asynchronously: a POST answers 202, and finished polls the
 * listing until the entry reaches DONE or ERROR. Only after that does size count the statements
 * that landed in a named graph. entry reads one listing row by name, and post and delete wrap the
 * HTTP calls under BASE.
 */
package com.zenvatra.forest.impex;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

class ImportControllerTest extends WorkbenchTestBase {
	private static final String BASE = "/rest/repositories/impex/import";
	@Autowired
	SemanticDataManagement dataManagement;

	@BeforeEach
	void createRepository() throws Exception {
		SemanticLocation location = dataManagement.getCurrentLocationOrThrow();
		if (!location.getRepositoryIDs().contains("impex")) {
			location.createRepository(SemanticLocationTest.config("impex"));
		}
	}

	/**
	 * Counts the statements in the single named graph whose IRI is given, not in the whole
	 * repository.
	 */
	long size(String graph) {
		SemanticLocation location = dataManagement.getCurrentLocationOrThrow();
		try (RepositoryConnection connection = location.getRepository("impex").getConnection()) {
			return connection.size(SimpleValueFactory.getInstance().createIRI(graph));
		}
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> entry(String list, String name) {
		// JSON numbers arrive as Integer in these raw maps, so assertions compare them with int
		// literals such as 2. The result is null when no entry has the name.
		List<Map<String, Object>> entries = http.getForObject(BASE + list, List.class);
		return entries.stream().filter(e -> name.equals(e.get("name"))).findFirst().orElse(null);
	}

	/** Waits until the entry's import has ended. */
	Map<String, Object> finished(String list, String name) throws InterruptedException {
		// Polls at most 200 times at 50 ms, about 10 seconds, then fails the test.
		for (int i = 0; i < 200; i++) {
			Map<String, Object> entry = entry(list, name);
			if (List.of("DONE", "ERROR").contains(entry.get("status"))) {
				return entry;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " did not finish");
	}

	ResponseEntity<String> post(String path, Object body) {
		return http.postForEntity(BASE + path, body, String.class);
	}

	ResponseEntity<String> delete(String path, Object body) {
		// A null body sends the DELETE with no entity at all.
		return http.exchange(BASE + path, HttpMethod.DELETE, body == null ? null : new HttpEntity<>(body), String.class);
	}

	ResponseEntity<String> text(String path, String name, String data, String graph, List<String> replaceGraphs) {
		// context is the target graph; replaceGraphs lists graphs cleared before the data is
		// added.
		return post(path, Map.of("name", name, "data", data, "format", "text/turtle", "context", graph,
			"replaceGraphs", replaceGraphs));
	}

	@Test
	void textIsImportedAndReplacesGraphs() throws Exception {
		// Default settings start with status NONE and no graphs to replace.
		assertThat(http.getForObject(BASE + "/settings/default", Map.class)).containsEntry("status", "NONE")
			.containsEntry("replaceGraphs", List.of()).containsKey("parserSettings");

		// "1, 2" in Turtle is two statements, so the finished entry reports 2.
		assertThat(text("/upload/text", "t1", "<urn:a> <urn:p> 1, 2 .", "urn:g:t", List.of()).getStatusCode().value())
			.isEqualTo(202);
		assertThat(finished("/upload", "t1")).containsEntry("status", "DONE")
			.containsEntry("addedRemovedStatements", 2);
		// t2 replaces urn:g:t. The two old statements are removed and one is added, so the net
		// count is -1 and the graph holds 1.
		text("/upload/text", "t2", "<urn:a> <urn:p> 3 .", "urn:g:t", List.of("urn:g:t"));
		assertThat(finished("/upload", "t2")).containsEntry("addedRemovedStatements", -1);
		assertThat(size("urn:g:t")).isEqualTo(1);

		// The update endpoint only stores new settings and data. The task stays NONE and nothing
		// is written to urn:g:t3.
		assertThat(text("/upload/update/text", "t3", "<urn:a> <urn:p> 4 .", "urn:g:t3", List.of()).getBody())
			.isEqualTo("Task updated.");
		assertThat(entry("/upload", "t3")).containsEntry("status", "NONE").containsEntry("data", "<urn:a> <urn:p> 4 .");
		assertThat(size("urn:g:t3")).isZero();

		// An unknown format is rejected at once with 400, before any task runs.
		ResponseEntity<String> unknown = post("/upload/text", Map.of("name", "t4", "data", "", "format", "text/none"));
		assertThat(unknown.getStatusCode().value()).isEqualTo(400);
		assertThat(unknown.getBody()).isEqualTo("Unsupported format: text/none");
		// A syntax error is not an HTTP error: the task ends ERROR with the parser's message and
		// line.
		text("/upload/text", "t5", "<urn:a> <urn:p> .", "urn:g:t5", List.of());
		assertThat(finished("/upload", "t5")).containsEntry("status", "ERROR")
			.containsEntry("message", "Object for statement missing [line 1]");
	}

	@Test
	void uploadedFilesAreImportedAndKept() throws Exception {
		// Two formats are imported into the same graph urn:g:f, so it holds 2 statements
		// afterwards.
		Map<String, String> files =
			Map.of("f.nt", "<urn:f> <urn:p> \"x\" .", "f.jsonld", "{\"@id\": \"urn:f\", \"urn:p\": \"y\"}");
		for (Map.Entry<String, String> file : files.entrySet()) {
			// Each file goes in a fresh temp directory so its name stays exactly the map key,
			// which is also its entry name.
			Path path = Files.createTempDirectory("upload").resolve(file.getKey());
			Files.writeString(path, file.getValue());
			assertThat(upload("/upload/file", file.getKey(), new FileSystemResource(path)).getStatusCode().value())
				.isEqualTo(202);
			assertThat(finished("/upload", file.getKey())).containsEntry("status", "DONE");
		}
		assertThat(size("urn:g:f")).isEqualTo(2);
		Object stored = entry("/upload", "f.nt").get("data");
		// Updating the task without a file part keeps the data that was stored earlier.
		assertThat(upload("/upload/update/file", "f.nt", null).getBody()).isEqualTo("Task updated.");
		assertThat(entry("/upload", "f.nt")).containsEntry("data", stored);
	}

	ResponseEntity<String> upload(String path, String name, FileSystemResource file) {
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		HttpHeaders json = new HttpHeaders();
		// The importSettings part needs a JSON content type so the server binds it as an object
		// rather than plain text.
		json.setContentType(MediaType.APPLICATION_JSON);
		parts.add("importSettings", new HttpEntity<>(Map.of("name", name, "context", "urn:g:f"), json));
		if (file != null) {
			parts.add("file", file);
		}
		return post(path, parts);
	}

	@Test
	void serverFilesAndFoldersAreListedAndImported() throws Exception {
		// The server-side import directory is graphdb-import under the home directory given by
		// that system property.
		Path directory = Path.of(System.getProperty("graphdb.home"), "graphdb-import");
		Files.createDirectories(directory.resolve("folder"));
		Files.writeString(directory.resolve("s.ttl"), "<urn:s> <urn:p> 1 .");
		Files.writeString(directory.resolve("folder/a.nt"), "<urn:s> <urn:p> \"a\" .");
		Files.writeString(directory.resolve("folder/b.ttl"), "<urn:s> <urn:p> 2, 3 .");

		// s.ttl is 19 bytes. The folder reports 43, the sum of a.nt (21) and b.ttl (22), and its
		// files are also listed one by one.
		assertThat(entry("/server", "s.ttl")).containsEntry("type", "file").containsEntry("fileSize", 19)
			.containsEntry("status", "NONE");
		assertThat(entry("/server", "folder")).containsEntry("type", "directory").containsEntry("fileSize", 43);
		assertThat(entry("/server", "folder/a.nt")).isNotNull();

		// A file and a whole folder are imported in one request into urn:g:s. The folder adds 3
		// statements (one from a.nt, two from b.ttl), so the graph holds 4.
		Map<String, Object> body =
			Map.of("fileNames", List.of("s.ttl", "folder"), "importSettings", Map.of("context", "urn:g:s"));
		assertThat(post("/server", body).getStatusCode().value()).isEqualTo(202);
		assertThat(finished("/server", "s.ttl")).containsEntry("addedRemovedStatements", 1);
		assertThat(finished("/server", "folder")).containsEntry("addedRemovedStatements", 3);
		assertThat(size("urn:g:s")).isEqualTo(4);

		// Deleting the status resets the entry to NONE without removing it.
		delete("/server/status", List.of("s.ttl"));
		assertThat(entry("/server", "s.ttl")).containsEntry("status", "NONE");
		// A name climbing out of the directory with ".." gets 400; a missing file gets 404.
		assertThat(post("/server", Map.of("fileNames", List.of("../x.ttl"))).getStatusCode().value()).isEqualTo(400);
		assertThat(post("/server", Map.of("fileNames", List.of("no.ttl"))).getStatusCode().value()).isEqualTo(404);
	}

	@Test
	void urlsAreImportedAndImportsInterrupted() throws Exception {
		// The latch holds /slow.nt open after its first statement, keeping that import IMPORTING
		// until it is cancelled.
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// A length of 0 means a chunked response, so the body can keep streaming.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<urn:u> <urn:p> \"1\" .\n".getBytes(StandardCharsets.UTF_8));
				// The flush sends the first statement before the handler blocks.
				out.flush();
				if (exchange.getRequestURI().getPath().equals("/slow.nt")) {
					release.await(10, TimeUnit.SECONDS);
					out.write("<urn:u> <urn:p> \"2\" .\n".getBytes(StandardCharsets.UTF_8));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		try {
			// Without a name, the entry is named by its URL.
			post("/upload/url", Map.of("data", url + "/data.nt", "context", "urn:g:u"));
			assertThat(finished("/upload", url + "/data.nt")).containsEntry("status", "DONE");
			assertThat(size("urn:g:u")).isEqualTo(1);
			ResponseEntity<String> invalid = post("/upload/url", Map.of("data", "not a url"));
			assertThat(invalid.getStatusCode().value()).isEqualTo(400);
			assertThat(invalid.getBody()).startsWith("Not a valid url: not a url");

			post("/upload/url", Map.of("name", "slow", "data", url + "/slow.nt", "context", "urn:g:slow"));
			// This loop has no upper bound; it waits for the slow import to start streaming.
			while (!"IMPORTING".equals(entry("/upload", "slow").get("status"))) {
				Thread.sleep(20);
			}
			assertThat(http.getForObject(BASE + "/active", Long.class)).isEqualTo(1);
			// The import is cancelled while blocked, and the server is released afterwards. The
			// first statement had already arrived, yet the graph stays empty because the task ends
			// ERROR.
			assertThat(delete("/upload?type=url&name=slow", null).getStatusCode().value()).isEqualTo(200);
			release.countDown();
			assertThat(finished("/upload", "slow")).containsEntry("status", "ERROR")
				.containsEntry("message", "Import interrupted");
			assertThat(size("urn:g:slow")).isZero();
		} finally {
			// The finally block releases the latch and stops the server even if an assertion
			// failed; a second countDown has no effect.
			release.countDown();
			server.stop(0);
		}
		assertThat(delete("/upload?type=other&name=slow", null).getBody()).isEqualTo("Unknown type: other");
		// With remove=true the entry is dropped from the listing instead of being reset.
		delete("/upload/status?remove=true", List.of("slow"));
		assertThat(entry("/upload", "slow")).isNull();
	}
}
