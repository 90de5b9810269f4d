package com.zenvatra.forest.clustermanagement;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SemanticLocationTest;
import com.zenvatra.graphdb.raft.grpc.BooleanData;
import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.EvaluatorServiceGrpc;
import com.zenvatra.graphdb.raft.grpc.EvaluatorServiceGrpc.EvaluatorServiceStub;
import com.zenvatra.graphdb.raft.grpc.Query;
import com.zenvatra.graphdb.raft.grpc.QueryChunk;
import com.zenvatra.graphdb.raft.grpc.Statement;

import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class QueryEvaluatorServiceTest extends WorkbenchTestBase {
	@Autowired
	SemanticDataManagement dataManagement;

	static final EvaluatorServiceStub STUB = EvaluatorServiceGrpc.newStub(ManagedChannelBuilder
		.forTarget("localhost:" + System.getProperty("graphdb.rpc.port")).usePlaintext().build());

	/**
	 * Sends the query in small chunks and joins the data of the answer.
	 */
	static <T extends Message> List<T> call(BiFunction<EvaluatorServiceStub, StreamObserver<T>, StreamObserver<QueryChunk>> method,
		Query.Builder query) throws Exception {
		CompletableFuture<List<T>> done = new CompletableFuture<>();
		List<T> answers = new ArrayList<>();
		StreamObserver<QueryChunk> out = method.apply(STUB, new StreamObserver<>() {
			public void onNext(T value) {
				answers.add(value);
			}

			public void onError(Throwable t) {
				done.completeExceptionally(t);
			}

			public void onCompleted() {
				done.complete(answers);
			}
		});
		ByteString data = query.build().toByteString();
		for (int i = 0; i < data.size(); i += 16) {
			out.onNext(QueryChunk.newBuilder().setData(data.substring(i, Math.min(i + 16, data.size()))).build());
		}
		out.onCompleted();
		try {
			return done.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	static ByteArrayInputStream bytes(List<Data> answers) {
		return new ByteArrayInputStream(answers.stream().map(Data::getData).reduce(ByteString.EMPTY, ByteString::concat).toByteArray());
	}

	Query.Builder query(String repository, String sparql, String mime) {
		return Query.newBuilder().setRepository(repository).setQuery(sparql).setMime(mime).setIncludeInferred(true);
	}

	Model local(String repository, String sparql) {
		try (RepositoryConnection connection = dataManagement.getCurrentLocationOrThrow().getRepository(repository).getConnection()) {
			return QueryResults.asModel(connection.prepareGraphQuery(sparql).evaluate());
		}
	}

	@Test
	void queriesAndExportsAnswerAsWhenRunLocally() throws Exception {
		SemanticLocation system = dataManagement.getCurrentLocationOrThrow();
		system.createRepository(SemanticLocationTest.config("eval1"));
		try (RepositoryConnection connection = system.getRepository("eval1").getConnection()) {
			connection.prepareUpdate("INSERT DATA { <urn:a> <urn:p> \"x\", \"y\", \"z\" . <urn:b> <urn:p> \"x\" . "
				+ "GRAPH <urn:g> { <urn:c> <urn:p> \"w\" } }").execute();
		}
		String select = "SELECT ?o WHERE { ?s <urn:p> ?o } ORDER BY ?o";
		List<Data> rows = call(EvaluatorServiceStub::evaluateTupleQuery, query("eval1", select, "application/sparql-results+json")
			.addParameters(com.zenvatra.graphdb.raft.grpc.Binding.newBuilder().setName("s").setEncodedValue("<urn:a>"))
			.setDistinct(true).setOffset(1).setLimit(1));
		assertThat(QueryResultIO.parseTuple(bytes(rows), TupleQueryResultFormat.JSON, null).stream()
			.map(row -> row.getValue("o").stringValue())).containsExactly("y");
		rows = call(EvaluatorServiceStub::evaluateTupleQuery, query("eval1", select, "application/sparql-results+xml")
			.addDefaultGraphs("urn:g"));
		assertThat(QueryResultIO.parseTuple(bytes(rows), TupleQueryResultFormat.SPARQL, null).stream()
			.map(row -> row.getValue("o").stringValue())).containsExactly("w");

		String construct = "CONSTRUCT WHERE { ?s ?p ?o }";
		assertThat(Rio.parse(bytes(call(EvaluatorServiceStub::evaluateGraphQuery, query("eval1", construct, "text/turtle"))), RDFFormat.TURTLE))
			.isEqualTo(local("eval1", construct)).hasSize(5);
		assertThat(Rio.parse(bytes(call(EvaluatorServiceStub::evaluateGraphQuery, query("eval1", construct, "application/ld+json"))), RDFFormat.JSONLD))
			.isEqualTo(local("eval1", construct));
		assertThat(call(EvaluatorServiceStub::evaluateBooleanQuery, query("eval1", "ASK { <urn:b> <urn:p> \"x\" }", ""))
			.getFirst().getResult()).isTrue();
		List<Data> export = call(EvaluatorServiceStub::exportStatements, query("eval1", "", "application/n-triples")
			.setStatement(Statement.newBuilder().setSubject("<urn:a>")));
		assertThat(Rio.parse(bytes(export), RDFFormat.NTRIPLES)).hasSize(3);
	}

	@Test
	void unknownRepositoriesAndMalformedQueriesAreRefused() throws Exception {
		assertThatThrownBy(() -> call(EvaluatorServiceStub::evaluateTupleQuery, query("nosuch", "SELECT * {}", "application/sparql-results+json")))
			.isInstanceOf(StatusRuntimeException.class).hasMessageStartingWith("NOT_FOUND");
		dataManagement.getCurrentLocationOrThrow().createRepository(SemanticLocationTest.config("eval2"));
		assertThatThrownBy(() -> call(EvaluatorServiceStub::evaluateBooleanQuery, query("eval2", "ASK {", "")))
			.isInstanceOf(StatusRuntimeException.class).hasMessageStartingWith("INVALID_ARGUMENT");
	}
}
