/*
 * Tests query and update monitoring over REST and through MonitoringService directly, along with
 * repository statistics, metrics text, Jolokia's access policy and the backup monitor. The
 * PER_CLASS lifecycle lets the non-static @BeforeAll create jmx1, with 300 statements, and an
 * empty jmx2 once for all tests. A long query is started on another thread, awaitListed waits
 * until the monitor shows it, and the test then stops it by id or alias. assertStopped checks that
 * the stopped query failed with an interruption.
 */
package com.zenvatra.forest.jmx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;
import com.zenvatra.forest.jmx.domain.RepositoryMonitorTrackRecordBean;
import com.zenvatra.forest.jmx.domain.repository.RepositoryMonitorStatisticsBean;
import com.zenvatra.forest.jmx.rest.MonitoringService;
import com.zenvatra.forest.recovery.RecoveryService;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class MonitoringTest extends WorkbenchTestBase {
	/**
	 * A four-way cross product of all triples: with 300 statements that is 300^4 = 8.1 billion
	 * combinations to count. It runs long enough to be listed and stopped.
	 */
	static final String QUERY = "SELECT (COUNT(*) AS ?n) WHERE { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l }";
	static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	SemanticDataManagement dataManagement;
	@Autowired
	MonitoringService monitoring;
	@Autowired
	RecoveryService recovery;
	/**
	 * Set once in repositories() and shared by every test.
	 */
	SemanticLocation location;

	@BeforeAll
	void repositories() throws Exception {
		location = dataManagement.getCurrentLocationOrThrow();
		location.createRepository(SemanticLocationTest.config("jmx1"));
		location.createRepository(SemanticLocationTest.config("jmx2"));
		try (RepositoryConnection connection = location.getRepository("jmx1").getConnection()) {
			connection.prepareUpdate("INSERT DATA { " + String.join(" ", IntStream.range(0, 300)
				.mapToObj(i -> "<urn:s" + i + "> <urn:p> " + i + " .").toList()) + " }").execute();
		}
	}

	/**
	 * The Accept header is chosen per call because the backup monitor answers JSON or plain text
	 * according to it.
	 */
	ResponseEntity<String> call(HttpMethod method, String url, String repository, String accept) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-GraphDB-Repository", repository);
		headers.set(HttpHeaders.ACCEPT, accept);
		return http.exchange(url, method, new HttpEntity<>(headers), String.class);
	}

	JsonNode json(String url, String repository) throws Exception {
		return JSON.readTree(call(HttpMethod.GET, url, repository, "application/json").getBody());
	}

	/**
	 * Starts the long query on another thread and waits until the monitor lists it.
	 */
	CompletableFuture<Throwable> startQuery() throws Exception {
		// Any failure is returned as the future's value instead of completing it exceptionally, so
		// assertStopped can inspect it; null means the query finished. hasNext makes evaluation
		// actually start.
		CompletableFuture<Throwable> run = CompletableFuture.supplyAsync(() -> {
			try (RepositoryConnection connection = location.getRepository("jmx1").getConnection()) {
				connection.prepareTupleQuery(QUERY).evaluate().hasNext();
				return null;
			} catch (Throwable e) {
				return e;
			}
		});
		awaitListed();
		return run;
	}

	void awaitListed() throws Exception {
		// Polls at most 100 times at 100 ms and does not fail on timeout; the callers' assertions
		// catch a query that never appeared.
		for (int i = 0; i < 100 && json("/rest/monitor/query", "jmx1").isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	RepositoryMonitorStatisticsBean statistics(String repository) throws Exception {
		// The JSON Accept header makes the service return the statistics bean, which the cast
		// relies on.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(HttpHeaders.ACCEPT, "application/json");
		return (RepositoryMonitorStatisticsBean) monitoring.getRepositoryStatistics(request, repository, location)
			.getBody();
	}

	static void assertStopped(CompletableFuture<Throwable> run) throws Exception {
		// Waits up to 20 seconds; the root cause must be an interruption carrying the
		// stop-on-request message.
		assertThat(ExceptionUtils.getRootCause(run.get(20, TimeUnit.SECONDS)))
			.isInstanceOf(QueryInterruptedException.class).hasMessageContaining("was stopped on request");
	}

	@Test
	void queryMonitorListsCountsDownloadsAndStopsTheRunningQuery() throws Exception {
		CompletableFuture<Throwable> run = startQuery();
		JsonNode record = json("/rest/monitor/query", "jmx1").get(0);
		String id = record.get("trackId").asText();
		assertThat(record.get("sparqlString").asText()).isEqualTo(QUERY);
		assertThat(record.get("state").asText()).isEqualTo("RUNNING");
		assertThat(record.get("type").asText()).isEqualTo("QUERY");
		assertThat(record.get("trackAlias").asText()).startsWith(id + "@");
		assertThat(record.get("humanLifetime").asText()).endsWith("s");
		assertThat(json("/rest/monitor/query/count", "jmx1").asLong()).isEqualTo(1);

		// The download takes the repository as a parameter, not a header, and serves the query
		// text as an attachment named query.rq.
		ResponseEntity<String> download = http.getForEntity("/rest/monitor/query/download?queryId=" + id
			+ "&repository=jmx1", String.class);
		assertThat(download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION))
			.isEqualTo("attachment; filename=\"query.rq\"");
		assertThat(download.getBody()).isEqualTo(QUERY);
		assertThat(json("/rest/monitor/jmx1/operations", "jmx1").toString())
			.isEqualTo("{\"status\":\"INFORMATION\",\"allRunningOperations\":[{\"value\":\"1\","
				+ "\"status\":\"INFORMATION\",\"type\":\"queries\"}]}");

		// After the stop by id, the same download answers 404 with the expiry message.
		assertThat(call(HttpMethod.DELETE, "/rest/monitor/query?queryId=" + id, "jmx1", "*/*")
			.getStatusCode().value()).isEqualTo(200);
		assertStopped(run);
		ResponseEntity<String> expired = http.getForEntity("/rest/monitor/query/download?queryId=" + id
			+ "&repository=jmx1", String.class);
		assertThat(expired.getStatusCode().value()).isEqualTo(404);
		assertThat(expired.getBody()).contains("Query or update with id " + id + " not found. It might have already expired.");

		// A second query is stopped by its alias instead of its id.
		run = startQuery();
		String alias = json("/rest/monitor/query", "jmx1").get(0).get("trackAlias").asText();
		call(HttpMethod.DELETE, "/rest/monitor/query?queryAlias=" + alias, "jmx1", "*/*");
		assertStopped(run);
	}

	@Test
	void notStartedRepositoryIsNotStartedByTheMonitor() throws Exception {
		// A newly created repository is not initialised. The REST listing is empty, and a stop
		// request answers 400 instead of starting it.
		location.createRepository(SemanticLocationTest.config("jmx-idle"));
		assertThat(json("/rest/monitor/query", "jmx-idle")).isEmpty();
		ResponseEntity<String> stop = call(HttpMethod.DELETE, "/rest/monitor/query?queryId=1", "jmx-idle", "*/*");
		assertThat(stop.getStatusCode().value()).isEqualTo(400);
		assertThat(stop.getBody()).isEqualTo("Repository not initialised yet.");
	}

	@Test
	void monitoringServiceReadsAndStopsQueries() throws Exception {
		CompletableFuture<Throwable> run = startQuery();
		List<RepositoryMonitorTrackRecordBean> queries = monitoring.getActiveQueries("jmx1", location);
		assertThat(queries).extracting(RepositoryMonitorTrackRecordBean::getSparqlString).containsExactly(QUERY);
		assertThat(monitoring.getQueriesCount("jmx1", location)).isEqualTo(1);
		String id = queries.get(0).getTrackId();
		assertThat(monitoring.getQuery("jmx1", id, location)).isEqualTo(QUERY);

		RepositoryMonitorStatisticsBean statistics = statistics("jmx1");
		assertThat(statistics.getOpenConnections()).isPositive();
		// The cross-product query is counted as suboptimal while it runs.
		assertThat(statistics.getQueries().getSuboptimal()).isPositive();
		// 601 entities: 300 subjects, 300 integer literals and the one predicate urn:p.
		assertThat(statistics.getEntityPool().getSize()).isEqualTo(601);
		assertThat(statistics.getEntityPool().getReads()).isPositive();

		monitoring.deleteQuery("jmx1", id, location);
		assertStopped(run);
		// Once the query is stopped, both reading and stopping it again report it as not found,
		// and an unknown repository id is rejected.
		assertThatThrownBy(() -> monitoring.getQuery("jmx1", id, location))
			.hasMessage("Query or update not found. It might have already expired.");
		assertThatThrownBy(() -> monitoring.deleteQuery("jmx1", id, location))
			.hasMessage("Query or update not found. It might have already expired.");
		assertThatThrownBy(() -> monitoring.getQueriesCount("nope", location)).hasMessage("Repository nope doesn't exist.");
	}

	@Test
	void runningUpdateIsListedCountedAndStoppedAsAnUpdate() throws Exception {
		String update = "DELETE { ?a <urn:none> ?c } WHERE { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . ?j ?k ?l }";
		// The update goes through the statements endpoint as a form field. Stopping it makes the
		// HTTP response body carry the stop message instead of throwing.
		CompletableFuture<ResponseEntity<String>> run = CompletableFuture.supplyAsync(() -> http.postForEntity(
			"/repositories/jmx1/statements", new LinkedMultiValueMap<>(Map.of("update", List.of(update))), String.class));
		awaitListed();
		JsonNode records = json("/rest/monitor/query", "jmx1");
		assertThat(records).hasSize(1);
		assertThat(records.get(0).get("type").asText()).isEqualTo("UPDATE");
		assertThat(records.get(0).get("sparqlString").asText()).isEqualTo(update);
		assertThat(json("/rest/monitor/jmx1/operations", "jmx1").toString()).contains("\"type\":\"updates\"");
		call(HttpMethod.DELETE, "/rest/monitor/query?queryId=" + records.get(0).get("trackId").asText(), "jmx1", "*/*");
		assertThat(run.get(20, TimeUnit.SECONDS).getBody()).contains("was stopped on request");
	}

	@Test
	void entityPoolWritesCountOnlyValuesTheStoreDidNotHold() throws Exception {
		location.createRepository(SemanticLocationTest.config("jmx-epool"));
		try (RepositoryConnection connection = location.getRepository("jmx-epool").getConnection()) {
			connection.prepareUpdate("INSERT DATA { <urn:a> <urn:b> 1, 2 }").execute();
			// The first insert writes 4 new entities: urn:a, urn:b, 1 and 2. The second adds only
			// 3, which is new, so the total becomes 5.
			assertThat(statistics("jmx-epool").getEntityPool().getWrites()).isEqualTo(4);
			connection.prepareUpdate("INSERT DATA { <urn:a> <urn:b> 1, 3 }").execute();
			assertThat(statistics("jmx-epool").getEntityPool().getWrites()).isEqualTo(5);
		}
	}

	@Test
	void forcedMonitorCallStartsTheRepository() throws Exception {
		location.createRepository(SemanticLocationTest.config("jmx-forced"));
		// Unlike the REST listing, this service call initialises a repository that was not yet
		// started.
		assertThat(monitoring.getActiveQueries("jmx-forced", location)).isEmpty();
		assertThat(location.getRepository("jmx-forced").getRepository().isInitialized()).isTrue();
	}

	JsonNode jolokia(String path) throws Exception {
		return JSON.readTree(http.getForObject("/jolokia/" + path, String.class));
	}

	@Test
	void jolokiaAnswersWithinItsPolicy() throws Exception {
		String monitor = "com.zenvatra:type=RepositoryMonitor,name=\"jmx1\"/";
		// Reading the monitor attribute (0 while nothing runs) and calling its exec operation are
		// allowed. Running gc or writing a JVM memory attribute is refused with status 403.
		assertThat(jolokia("read/" + monitor + "TrackRecordsNumber").toString()).contains("\"value\":0,\"status\":200");
		assertThat(jolokia("exec/" + monitor + "getFullSparqlString/999").get("status").asInt()).isEqualTo(200);
		assertThat(jolokia("exec/java.lang:type=Memory/gc").get("status").asInt()).isEqualTo(403);
		assertThat(jolokia("write/java.lang:type=Memory/Verbose/true").get("status").asInt()).isEqualTo(403);
	}

	@Test
	void statisticsAndMetrics() throws Exception {
		// With no Accept header the service answers in text form, hence the String casts.
		MockHttpServletRequest prometheus = new MockHttpServletRequest();
		String infrastructure = (String) monitoring.getInfrastructureStatistics(prometheus).getBody();
		assertThat(infrastructure).contains("# TYPE graphdb_heap_used_bytes gauge", "graphdb_data_dir_used_bytes ");
		assertThat((String) monitoring.getStructuresStatistics(prometheus).getBody()).isEmpty();
		assertThatThrownBy(() -> monitoring.getClusterStatisticsBean()).hasMessage("Cluster does not exist.");
		assertThatThrownBy(() -> monitoring.getLicenseStatistics(prometheus))
			.isInstanceOf(IllegalStateException.class);

		// Null include and exclude lists return every metric.
		String metrics = monitoring.getMetricsString(null, null);
		assertThat(metrics).contains("graphdb_repo_health{repo=\"jmx1\"} 2\n", "graphdb_repo_health{repo=\"jmx2\"} 1\n",
			"graphdb_repo_statements_total{repo=\"jmx1\"} 300\n", "graphdb_repo_storage_size{repo=\"jmx1\"} ",
			"graphdb_open_connections{repo=\"jmx1\"} ", "graphdb_heap_used_bytes ").doesNotContain("health_component");
		// Splitting with limit -1 gives exactly 2 pieces only if the TYPE line appears once,
		// shared by all repositories' health values.
		assertThat(metrics.split("# TYPE graphdb_repo_health gauge", -1)).hasSize(2);
		// The first list selects metrics by name glob and the second excludes series matching
		// "*jmx2*".
		assertThat(monitoring.getMetricsString(List.of("graphdb_repo_health*"), List.of("*jmx2*")))
			.contains("graphdb_repo_health{repo=\"jmx1\"} 2").doesNotContain("jmx2", "heap");
	}

	@Test
	void backupMonitorShowsTheRunningBackup() throws Exception {
		// With no backup running, JSON gives an empty object and text gives 0.
		assertThat(call(HttpMethod.GET, "/rest/monitor/backup", "jmx1", "application/json").getBody()).isEqualTo("{}");
		assertThat(call(HttpMethod.GET, "/rest/monitor/backup", "jmx1", "text/plain").getBody()).isEqualTo("0");
		CountDownLatch release = new CountDownLatch(1);
		// Every write blocks until the latch is released, keeping the backup in progress; an
		// interrupt becomes an InterruptedIOException to fit write's signature.
		OutputStream blocking = new OutputStream() {
			@Override
			public void write(int b) throws InterruptedIOException {
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
		};
		CompletableFuture<Void> backup = CompletableFuture.runAsync(() -> {
			try {
				recovery.createBackup(new SnapshotOptions().setWithRepositoryData(true)
					.setRepositories(List.of("jmx1")), blocking, "monitored");
			} catch (Exception e) {
				// The checked exception is wrapped so a failed backup surfaces from backup.get.
				throw new IllegalStateException(e);
			}
		});
		try {
			// Waits at most 5 seconds for the backup status to appear.
			for (int i = 0; i < 100 && recovery.getBackupOperationStatus() == null; i++) {
				Thread.sleep(50);
			}
			JsonNode running = json("/rest/monitor/backup", "jmx1");
			assertThat(running.get("operation").asText()).isEqualTo("CREATE_BACKUP_IN_PROGRESS");
			assertThat(running.get("affectedRepositories").toString()).isEqualTo("[\"jmx1\"]");
			assertThat(call(HttpMethod.GET, "/rest/monitor/backup", "jmx1", "text/plain").getBody())
				.contains("# TYPE graphdb_create_backup_operation gauge\ngraphdb_create_backup_operation 1\n");
			assertThat(json("/rest/monitor/jmx1/operations", "jmx1").toString()).contains(
				"{\"value\":\"CREATE_BACKUP_IN_PROGRESS\",\"status\":\"WARNING\",\"type\":\"backupAndRestore\"}");
		} finally {
			// Releasing in finally lets the backup thread finish even when an assertion fails.
			// backup.get then waits up to 30 seconds and rethrows any backup failure.
			release.countDown();
		}
		backup.get(30, TimeUnit.SECONDS);
	}
}
