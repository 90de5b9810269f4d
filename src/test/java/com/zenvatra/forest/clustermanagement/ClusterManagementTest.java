/*
 * Runs this program's cluster service (node a) against a second program instance (node b) that is
 * started once for the whole class. Both nodes are reached over plaintext gRPC channels, cached
 * per address. Helpers build group configs, read per-repository fingerprints from a node's state,
 * create repositories on first update, and send queries to node a in 16-byte chunks. Streamed
 * answers are collected in a future. The tests cover config validation, refusals on restricted
 * nodes or without a cluster, blocking by a running backup, snapshot replication, and remote query
 * evaluation.
 */
package com.zenvatra.forest.clustermanagement;

import static com.zenvatra.forest.clustermanagement.ClusterService.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.google.protobuf.ByteString;
import com.zenvatra.forest.core.ProgramInstance;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;
import com.zenvatra.forest.recovery.RecoveryService;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.grpc.*;
import com.zenvatra.graphdb.raft.grpc.EvaluatorServiceGrpc.EvaluatorServiceStub;
import com.zenvatra.graphdb.recovery.SnapshotOptions;
import com.zenvatra.raft.config.ClusterConfig;
import com.zenvatra.raft.config.ClusterRequest;
import com.zenvatra.raft.config.ClusterSecondaryConfig;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The cluster jobs between this program (node a) and another instance of it (node b), over gRPC. */
class ClusterManagementTest extends WorkbenchTestBase {
	/**
	 * There is one channel per address, shared by all tests; computeIfAbsent builds each channel
	 * only once.
	 */
	static final Map<String, ManagedChannel> CHANNELS = new ConcurrentHashMap<>();
	static ProgramInstance nodeB;
	static String b;
	/**
	 * This is node a's RPC address from the running configuration. It is used both to dial node a
	 * and as the key expected in error maps.
	 */
	final String a = Config.getRPCAddress();
	@Autowired
	ClusterService clusterService;
	@Autowired
	SemanticDataManagement dataManagement;
	@Autowired
	RecoveryService recoveryService;

	/**
	 * Node b starts once before all tests, and its RPC address is kept in b so every test can
	 * reach it.
	 */
	@BeforeAll
	static void startNodeB() throws Exception {
		nodeB = new ProgramInstance();
		b = "localhost:" + nodeB.rpcPort;
	}

	@AfterAll
	static void stopNodeB() throws Exception {
		nodeB.close();
	}

	/**
	 * Collects the answers of a call until it ends.
	 */
	static class Answers<T> extends CompletableFuture<List<T>> implements StreamObserver<T> {
		/**
		 * The list is filled only by onNext and handed over whole on completion. A failed call
		 * never yields the partial list.
		 */
		final List<T> values = new ArrayList<>();

		public void onNext(T value) {
			values.add(value);
		}

		public void onError(Throwable t) {
			// Failing the future makes get throw an ExecutionException carrying the gRPC status.
			// The tests match it by status name, such as UNAVAILABLE.
			completeExceptionally(t);
		}

		public void onCompleted() {
			complete(values);
		}
	}

	static ManagedChannel channel(String address) {
		// The test nodes are dialled without TLS.
		return CHANNELS.computeIfAbsent(address, target -> ManagedChannelBuilder.forTarget(target).usePlaintext().build());
	}

	static ConfigServiceGrpc.ConfigServiceBlockingStub node(String address) {
		return ConfigServiceGrpc.newBlockingStub(channel(address));
	}

	static ClusterConfig group(String... nodes) {
		// Only the RPC address is set on each NodeInfo, and the nodes keep the given order.
		return new ClusterConfig(Arrays.stream(nodes).map(n -> NodeInfo.newBuilder().setRpcAddress(n).build()).toList());
	}

	static Map<String, String> fingerprints(RemoteNodeState state) {
		// Collectors.toMap throws on a repeated repository name, which would fail the test.
		return state.getRepositoriesList().stream().collect(Collectors.toMap(RepositoryInfo::getRepository, RepositoryInfo::getFingerprint));
	}

	RemoteNodeState state(String address) {
		// The state is fetched over gRPC even for node a, so the tests see what a peer would see.
		return node(address).getNodeState(AvailabilityRequest.newBuilder().setRequireAccurateFingerprint(true).build());
	}

	void update(String id, String update) throws Exception {
		// The repository is created with the test config on first use, so later calls can update
		// the same ID without failing.
		if (!dataManagement.getCurrentLocationOrThrow().containsRepository(id)) {
			dataManagement.getCurrentLocationOrThrow().createRepository(SemanticLocationTest.config(id));
		}
		try (RepositoryConnection connection = dataManagement.getCurrentLocationOrThrow().getRepository(id).getConnection()) {
			connection.prepareUpdate(update).execute();
		}
	}

	/**
	 * Sends the query to node a in small chunks.
	 */
	<T> List<T> evaluate(BiFunction<EvaluatorServiceStub, StreamObserver<T>, StreamObserver<QueryChunk>> method,
		String repository, String sparql, String mime, Query.Builder query) throws Exception {
		Answers<T> answers = new Answers<>();
		StreamObserver<QueryChunk> out = method.apply(EvaluatorServiceGrpc.newStub(channel(a)), answers);
		ByteString data = query.setRepository(repository).setQuery(sparql).setMime(mime).setIncludeInferred(true).build().toByteString();
		// The serialized query goes out in 16-byte pieces, and the last piece may be shorter. A
		// 40-byte message is sent as 16, 16 and 8 bytes, so the server must put the chunks
		// together before parsing.
		for (int i = 0; i < data.size(); i += 16) {
			out.onNext(QueryChunk.newBuilder().setData(data.substring(i, Math.min(i + 16, data.size()))).build());
		}
		// Closing the request stream marks the query as complete. The wait is bounded at 30
		// seconds, so a hung call fails the test.
		out.onCompleted();
		return answers.get(30, TimeUnit.SECONDS);
	}

	static ByteArrayInputStream bytes(List<Data> answers) {
		// The data of all answer messages is concatenated in order, because one result may span
		// several messages.
		return new ByteArrayInputStream(answers.stream().map(Data::getData).reduce(ByteString.EMPTY, ByteString::concat).toByteArray());
	}

	@Test
	void eachNodeAnswersItsInfoAndStateOverGrpc() throws Exception {
		update("cluster1", "INSERT DATA { <urn:a> <urn:p> 1 }");
		// Two inserts into the same repository must change its fingerprint, and the fingerprint
		// must not be empty.
		String fingerprint = fingerprints(state(a)).get("cluster1");
		update("cluster1", "INSERT DATA { <urn:a> <urn:p> 2 }");
		assertThat(fingerprints(state(a)).get("cluster1")).isNotEmpty().isNotEqualTo(fingerprint);
		// Both nodes report RESTRICTED, the same status that later makes cluster creation fail
		// with RESTRICTED_MESSAGE.
		assertThat(state(a).getNodeStatus().getStatus()).isEqualTo(StatusResponse.Status.RESTRICTED);
		assertThat(state(a).getNodeStatus().getEndpoint()).isEqualTo(Config.getExternalUrl(null));
		assertThat(state(b).getNodeStatus().getStatus()).isEqualTo(StatusResponse.Status.RESTRICTED);
		assertThat(node(b).getNodeInfo(NodeInfoRequest.getDefaultInstance()))
			.isEqualTo(NodeInfo.newBuilder().setRpcAddress(b).setHttpAddress(nodeB.url()).build());

		// A service built by hand is never started, so its state is UNKNOWN and its gRPC answer
		// fails with UNAVAILABLE.
		ClusterService beforeStartUp = new ClusterService(dataManagement, recoveryService);
		assertThat(beforeStartUp.getClusterState()).isEqualTo(ClusterState.UNKNOWN);
		Answers<NodeInfo> answers = new Answers<>();
		beforeStartUp.getNodeInfo(NodeInfoRequest.getDefaultInstance(), answers);
		assertThatThrownBy(() -> answers.get(30, TimeUnit.SECONDS)).hasMessageContaining("UNAVAILABLE");
	}

	@Test
	void configsAreValidated() {
		ClusterRequest request = new ClusterRequest();
		request.setNodes(List.of(a));
		// A single node is below the minimum group size.
		assertThat(clusterService.validateConfig(request)).containsExactly(CLUSTER_GROUP_MIN_SIZE_ERROR_MESSAGE);
		// Two errors are reported together: node a is missing from the group, and b is repeated.
		// The order of the messages is part of the expectation.
		request.setNodes(List.of(b, b));
		assertThat(clusterService.validateConfig(request)).containsExactly("The node which creates the group should be part "
			+ "of the group. This node's external RPC address is: " + a, "Cluster group must consist of unique nodes.");
		request.setNodes(List.of(a, b));
		assertThat(clusterService.validateConfig(request)).isEmpty();
		// Each of these three values is below its minimum, and all three errors come back together
		// in this order.
		request.setHeartbeatInterval(50);
		request.setMessageSizeKB(0);
		request.setTransactionLogMaximumSizeGB(0.5f);
		assertThat(clusterService.validateConfig(request)).containsExactly(HEARTBEAT_INTERVAL_SIZE_ERROR_MESSAGE,
			MESSAGE_SIZE_LESS_THAN_1KB_ERROR_MESSAGE, TRANSACTION_LOG_MAXIMUM_SIZE_LESS_THAN_1GB_ERROR_MESSAGE);
	}

	@Test
	void aClusterIsRefusedOnEveryNodeWithoutALicence() throws Exception {
		// Both nodes are asked and both refuse, and the exception maps each address to its own
		// message.
		assertThat(catchThrowableOfType(() -> clusterService.createCluster(group(a, b), true), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(a, RESTRICTED_MESSAGE, b, RESTRICTED_MESSAGE));
		// Nothing listens on the free port, and the map holds only that unreachable node's
		// connection failure.
		String down = "localhost:" + freePort();
		assertThat(catchThrowableOfType(() -> clusterService.createCluster(group(a, down), true), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(down, NO_CONNECTION_MESSAGE));
		// Called directly, b replies with a failed ConfigResponse whose message names b and its
		// restriction, instead of raising an exception.
		ConfigResponse response = node(b).addConfig(GroupConfig.newBuilder().addAllNodes(group(a, b).getNodes()).build());
		assertThat(response.getSuccess()).isFalse();
		assertThat(response.getMessage()).contains(b + "=" + RESTRICTED_MESSAGE);
		// Adding nodes fails with a plain message, while removing nodes reports through the
		// exception's message map, keyed by a.
		assertThatThrownBy(() -> clusterService.addNodes(List.of(b), group(a), group(a, b)))
			.hasMessage("The license of this node does not allow a cluster.");
		assertThat(catchThrowableOfType(() -> clusterService.removeNodes(List.of(b), group(a, b), group(a)),
			ClusterStateException.class).getMessages()).isEqualTo(Map.of(a, RESTRICTED_MESSAGE));
		assertThat(clusterService.isClusterEnabled()).isFalse();
	}

	@Test
	void withoutAClusterItsOperationsAnswerThatThereIsNone() {
		// Without a cluster the state is DISABLED, unlike the UNKNOWN state of a service that was
		// never started.
		assertThat(clusterService.getClusterState()).isEqualTo(ClusterState.DISABLED);
		assertThat(clusterService.getClusterConfig()).isNull();
		assertThat(catchThrowableOfType(() -> clusterService.deleteCluster(true, false), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(a, NO_CLUSTER_MESSAGE));
		assertThat(catchThrowableOfType(() -> clusterService.deleteClusterOnNodes(List.of(b)), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(a, NO_CLUSTER_MESSAGE));
		ClusterSecondaryConfig secondary = new ClusterSecondaryConfig();
		secondary.setPrimaryNode(b);
		// Each secondary-mode operation fails with the same message when no cluster exists.
		List.<Runnable>of(() -> clusterService.enableSecondaryClusterMode(secondary), clusterService::disableSecondaryClusterMode,
			() -> clusterService.addSecondaryTag("t"), () -> clusterService.removeSecondaryTag("t")).forEach(operation ->
			assertThatThrownBy(operation::run).hasMessage("Cluster does not exist."));
		assertThatThrownBy(clusterService::truncateClusterLog).hasMessage("Cluster does not exist.");
		assertThatThrownBy(() -> clusterService.validateConfigGroupMembershipUpdate(group(a, b))).hasMessage("Cluster does not exist.");
		assertThatThrownBy(() -> clusterService.validateReplaceNodesConfigGroupMembershipUpdate(group(a, b), group(a),
			List.of(b), List.of())).hasMessage("Cluster does not exist.");
		// Node b answers a removal with only the no-cluster message, and success keeps its default
		// of false.
		assertThat(node(b).removeConfig(GroupConfig.newBuilder().addAllNodes(group(b).getNodes()).build()))
			.isEqualTo(ConfigResponse.newBuilder().setMessage(NO_CLUSTER_MESSAGE).build());
	}

	@Test
	void aRunningBackupBlocksClusterOperations() throws Exception {
		// The backup's output stream blocks on its first write until release completes. This keeps
		// the backup running, and the recovery lock held, while the cluster calls are tried.
		CompletableFuture<Void> release = new CompletableFuture<>();
		OutputStream blocked = new OutputStream() {
			public void write(int b) {
				release.join();
			}
		};
		FutureTask<Void> backup = new FutureTask<>(() -> {
			recoveryService.createBackup(new SnapshotOptions().setWithRepositoryData(true), blocked, "blocking");
			return null;
		});
		new Thread(backup).start();
		// The test polls until the backup has registered itself, so the cluster calls below always
		// meet a running backup.
		while (recoveryService.getRecoveryOperationInProgress() == null) {
			Thread.sleep(10);
		}
		// The error text has a %s slot for the name of the refused operation, which is filled in
		// to build the exact expected messages.
		String message = RecoveryService.RecoveryStatus.CREATE_BACKUP_IN_PROGRESS.getErrorMsg();
		assertThat(catchThrowableOfType(() -> clusterService.deleteCluster(true, false), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(a, String.format(message, "delete cluster")));
		assertThat(catchThrowableOfType(() -> clusterService.createCluster(group(a, b), true), ClusterStateException.class)
			.getMessages()).isEqualTo(Map.of(a, String.format(message, "create cluster")));
		// Releasing the stream lets the backup finish. Waiting on it surfaces any exception from
		// the backup thread, and the lock is free for later tests.
		release.complete(null);
		backup.get(30, TimeUnit.SECONDS);
	}

	@Test
	void aSnapshotIsReplicatedToAnotherNode() throws Exception {
		update("cluster2", "INSERT DATA { <urn:a> <urn:p> 1 }");
		// Node a streams a snapshot with repository data to b, and an empty message map means no
		// node reported a problem.
		ReplicateSnapshotResponse response = node(a).replicateSnapshot(ReplicateSnapshotRequest.newBuilder()
			.putNodesSnapshotOptions(b, SnapshotOptionsForNewNodes.newBuilder().setWithRepositoryData(true).build()).build());
		assertThat(response.getMessagesMap()).isEmpty();
		// After replication, b holds cluster2, and its fingerprints equal a's for every
		// repository.
		assertThat(fingerprints(state(b))).containsKey("cluster2").isEqualTo(fingerprints(state(a)));

		// Snapshot data sent to b without a replication in progress is refused with
		// FAILED_PRECONDITION. The test expects that refusal without closing its own side of the
		// stream.
		Answers<SnapshotResponse> refused = new Answers<>();
		ConfigServiceGrpc.newStub(channel(b)).replicateState(refused)
			.onNext(SnapshotData.newBuilder().setData(ByteString.copyFromUtf8("data")).build());
		assertThatThrownBy(() -> refused.get(30, TimeUnit.SECONDS)).hasMessageContaining("FAILED_PRECONDITION");
	}

	@Test
	void queriesAndExportsAnswerAsWhenRunLocally() throws Exception {
		// Repository eval1 holds five triples: four in the default graph and one in urn:g.
		update("eval1", "INSERT DATA { <urn:a> <urn:p> \"x\", \"y\", \"z\" . <urn:b> <urn:p> \"x\" . GRAPH <urn:g> { <urn:c> <urn:p> \"w\" } }");
		String select = "SELECT ?o WHERE { ?s <urn:p> ?o } ORDER BY ?o";
		// With s bound to urn:a, its values x, y and z come back sorted and distinct; offset 1 and
		// limit 1 then leave only y.
		List<Data> rows = evaluate(EvaluatorServiceStub::evaluateTupleQuery, "eval1", select, "application/sparql-results+json",
			Query.newBuilder().addParameters(Binding.newBuilder().setName("s").setEncodedValue("<urn:a>")).setDistinct(true).setOffset(1).setLimit(1));
		assertThat(QueryResultIO.parseTuple(bytes(rows), TupleQueryResultFormat.JSON, null).stream()
			.map(row -> row.getValue("o").stringValue())).containsExactly("y");
		// Naming urn:g as the only default graph limits matching to it, so only w comes back.
		rows = evaluate(EvaluatorServiceStub::evaluateTupleQuery, "eval1", select, "application/sparql-results+xml",
			Query.newBuilder().addDefaultGraphs("urn:g"));
		assertThat(QueryResultIO.parseTuple(bytes(rows), TupleQueryResultFormat.SPARQL, null).stream()
			.map(row -> row.getValue("o").stringValue())).containsExactly("w");

		// Each serialization of the remote CONSTRUCT must parse back to the same model as the
		// local query, five triples in all.
		String construct = "CONSTRUCT WHERE { ?s ?p ?o }";
		try (RepositoryConnection connection = dataManagement.getCurrentLocationOrThrow().getRepository("eval1").getConnection()) {
			org.eclipse.rdf4j.model.Model local = QueryResults.asModel(connection.prepareGraphQuery(construct).evaluate());
			for (RDFFormat format : List.of(RDFFormat.TURTLE, RDFFormat.JSONLD)) {
				assertThat(Rio.parse(bytes(evaluate(EvaluatorServiceStub::evaluateGraphQuery, "eval1", construct,
					format.getDefaultMIMEType(), Query.newBuilder())), format)).isEqualTo(local).hasSize(5);
			}
		}
		// The MIME type is left empty for ASK, and the first answer carries the boolean result.
		assertThat(this.<BooleanData>evaluate(EvaluatorServiceStub::evaluateBooleanQuery, "eval1", "ASK { <urn:b> <urn:p> \"x\" }", "",
			Query.newBuilder()).getFirst().getResult()).isTrue();
		// An export with subject urn:a matches that subject's three triples in the default graph.
		List<Data> export = evaluate(EvaluatorServiceStub::exportStatements, "eval1", "", "application/n-triples",
			Query.newBuilder().setStatement(Statement.newBuilder().setSubject("<urn:a>")));
		assertThat(Rio.parse(bytes(export), RDFFormat.NTRIPLES)).hasSize(3);

		// An unknown repository fails with NOT_FOUND, and a malformed query fails with
		// INVALID_ARGUMENT.
		assertThatThrownBy(() -> evaluate(EvaluatorServiceStub::evaluateTupleQuery, "nosuch", select, "application/sparql-results+json",
			Query.newBuilder())).hasMessageContaining("NOT_FOUND");
		assertThatThrownBy(() -> evaluate(EvaluatorServiceStub::evaluateBooleanQuery, "eval1", "ASK {", "", Query.newBuilder()))
			.hasMessageContaining("INVALID_ARGUMENT");
	}
}
