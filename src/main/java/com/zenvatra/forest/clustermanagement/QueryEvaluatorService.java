/*
 * Runs SPARQL tuple, graph and boolean queries and statement exports against a local repository
 * for a cluster peer, answering over gRPC. Each RPC returns a QueryChunkStreamObserver whose
 * onRequestReady callback receives a Query built from the incoming QueryChunk stream. The
 * repository is found from the request's location header and repository name, and every request is
 * refused until a PropertyChangedEvent with key "semantic.locations.initialized" sets the volatile
 * ready flag. The query is then prepared with the dataset, bindings, timeout and inference flag
 * from the request, and its results get the distinct, limit and offset filters. They are
 * serialized in the requested MIME format into an RpcOutputStream that emits Data messages, and
 * the response is then completed. Any runtime failure is mapped to a gRPC status, sent to the
 * client and rethrown.
 */
package com.zenvatra.forest.clustermanagement;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.GraphDBByteString;
import com.google.protobuf.Message;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.Binding;
import com.zenvatra.graphdb.raft.grpc.BooleanData;
import com.zenvatra.graphdb.raft.grpc.Data;
import com.zenvatra.graphdb.raft.grpc.EvaluatorServiceGrpc;
import com.zenvatra.graphdb.raft.grpc.Header;
import com.zenvatra.graphdb.raft.grpc.Query;
import com.zenvatra.graphdb.raft.grpc.QueryChunk;
import com.zenvatra.graphdb.raft.grpc.Statement;
import com.zenvatra.graphdb.raft.grpc.observers.QueryChunkStreamObserver;
import com.zenvatra.graphdb.raft.util.RpcOutputStream;
import com.zenvatra.graphdb.sesame.sos.SOSSplitQuery;
import com.zenvatra.forest.core.jsonld.InvalidLinkException;
import com.zenvatra.forest.core.jsonld.GraphDBJSONLD11Writer;
import com.zenvatra.forest.core.jsonld.JsonLDUtils;
import com.zenvatra.forest.core.jsonld.NoWhitelistPatternsException;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultWriter;
import org.eclipse.rdf4j.query.resultio.UnsupportedQueryResultFormatException;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.UnsupportedRDFormatException;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class QueryEvaluatorService extends EvaluatorServiceGrpc.EvaluatorServiceImplBase implements ApplicationListener<PropertyChangedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(QueryEvaluatorService.class);
    /**
     * Read once at class load; the property is in kilobytes and is multiplied by 1024 to get
     * bytes, so a configured 64 gives 65536.
     */
    private static final int MESSAGE_SIZE = Config.getPropertyAsInt("graphdb.raft.rpc.message.size", ClusterGroup.MESSAGE_SIZE_KB_DEFAULT) * 1024;

    private final SemanticDataManagement dataManagement;
    /**
     * Written by the Spring event thread and read by gRPC handler threads, hence volatile; it
     * starts false and only ever turns true.
     */
    private volatile boolean serverInitialized;

    @Autowired
    public QueryEvaluatorService(SemanticDataManagement dataManagement) {
        this.dataManagement = dataManagement;
    }

    @Override
    public StreamObserver<QueryChunk> evaluateTupleQuery(StreamObserver<Data> responseObserver) {
        return new QueryChunkStreamObserver(responseObserver) {
            @Override
            protected void onRequestReady(Query request) {
                // Every failure path of the lookup has already called onError and returns null, so
                // the handler only continues when a repository was found.
                Repository repository = fetchRepositoryOrFail(request, responseObserver);
                if (repository != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Evaluating tuple query from leader");
                    }
                    evaluateTupleQuery(repository, request, responseObserver);
                }
            }
        };
    }

    @Override
    public StreamObserver<QueryChunk> evaluateGraphQuery(StreamObserver<Data> responseObserver) {
        return new QueryChunkStreamObserver(responseObserver) {
            @Override
            protected void onRequestReady(Query request) {
                Repository repository = fetchRepositoryOrFail(request, responseObserver);
                if (repository != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Evaluating graph query from leader");
                    }
                    evaluateGraphQuery(repository, request, responseObserver);
                }
            }
        };
    }

    @Override
    public StreamObserver<QueryChunk> evaluateBooleanQuery(StreamObserver<BooleanData> responseObserver) {
        return new QueryChunkStreamObserver(responseObserver) {
            @Override
            protected void onRequestReady(final Query request) {
                Repository repository = fetchRepositoryOrFail(request, responseObserver);
                if (repository != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Evaluating boolean query from leader");
                    }
                    evaluateBooleanQuery(repository, request, responseObserver);
                }
            }
        };
    }

    @Override
    public StreamObserver<QueryChunk> exportStatements(StreamObserver<Data> responseObserver) {
        return new QueryChunkStreamObserver(responseObserver) {
            @Override
            protected void onRequestReady(final Query request) {
                Repository repository = fetchRepositoryOrFail(request, responseObserver);
                if (repository != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Export statements from leader");
                    }
                    exportStatements(repository, request, responseObserver);
                }
            }
        };
    }

    /**
     * Each failure is reported to the client before null is returned, and callers must then leave
     * the observer alone. A request before initialization gets FAILED_PRECONDITION. A lookup that
     * throws gets NOT_FOUND carrying the exception as cause. A lookup that yields no repository
     * also gets NOT_FOUND.
     */
    private Repository fetchRepositoryOrFail(Query request, StreamObserver<? extends Message> responseObserver) {
        if (!serverInitialized) {
            responseObserver.onError(new StatusRuntimeException(Status.FAILED_PRECONDITION
                .withDescription("Server not initialized and cannot accept query requests, yet")
                .withCause(new RepositoryException())));
            return null;
        }
        Repository repository;
        try {
            repository = fetchRepository(request);
        } catch (Exception e) {
            responseObserver.onError(new StatusRuntimeException(Status.NOT_FOUND.withCause(e)));
            return null;
        }
        if (repository == null) {
            responseObserver.onError(new StatusRuntimeException(Status.NOT_FOUND
                .withDescription("No such repository").withCause(new RepositoryException())));
        }
        return repository;
    }

    private Repository fetchRepository(Query request) {
        // Header keys match case-insensitively through getHeaderValue; a missing header is passed
        // on as an empty string.
        Optional<String> locationHeader = getHeaderValue(request.getHeaderList(), "X-GraphDB-Repository-Location");
        return dataManagement.getLocationFromHeaderOrThrow(locationHeader.orElse(""))
                             .sesameManager().getRepository(request.getRepository());
    }

    /**
     * @param query A {@link org.eclipse.rdf4j.query.QueryLanguage#SPARQL} tuple query.
     */
    private void evaluateTupleQuery(Repository repository,
                                    Query query,
                                    StreamObserver<Data> responseObserver) {
        // Only a non-empty alias is stored, so an empty one leaves GraphDBHTTPContext unchanged.
        setTrackAlias(query);
        // The resources close in reverse order (stream, then result, then connection), and
        // onCompleted is reached only after all of them closed without a runtime exception.
        try (RepositoryConnection connection = repository.getConnection()) {
            TupleQuery tupleQuery = parseTupleQuery(connection, query);
            try (TupleQueryResult result = tupleQuery.evaluate();
                 RpcOutputStream stream = new RpcOutputStream(responseObserver, MESSAGE_SIZE,
                     createMessageBuilder())) {
                // A MIME type with no known result format throws
                // UnsupportedQueryResultFormatException, which buildStatusRuntimeException reports
                // as UNKNOWN.
                TupleQueryResultFormat format = (TupleQueryResultFormat) QueryResultIO.getWriterFormatForMIMEType(query.getMime())
                        .orElseThrow(() -> new UnsupportedQueryResultFormatException("Unknown MIME type for query result " +
                                "format: " + query.getMime()));
                TupleQueryResultWriter writer = QueryResultIO.createTupleWriter(format, stream);
                // Encoding is switched on exactly when the chosen format lacks native RDF-star
                // support, so RDF-star triple values can still be written in formats such as plain
                // SPARQL/JSON.
                writer.getWriterConfig().set(BasicWriterSettings.ENCODE_RDF_STAR, !format.supportsRDFStar());
                // Distinct, limit and offset are applied to the evaluated result iteration, not to
                // the SPARQL text.
                QueryResults.report(resultWithDistinctLimitAndOffset(result, query), writer);
                // Checked after all rows are written: if the connection was closed meanwhile, the
                // output may be cut short, so the call fails with QueryInterruptedException
                // (status ABORTED) instead of completing normally.
                throwExceptionIfConnectionClosed(connection);
            }
        } catch (RuntimeException ex) {
            // The client gets the mapped status, and the exception is rethrown so the calling
            // observer also sees the failure; onCompleted below is skipped.
            responseObserver.onError(buildStatusRuntimeException(ex));
            throw ex;
        }
        responseObserver.onCompleted();
    }

    /**
     * Used after evaluation in every operation so that work done on a connection closed underneath
     * it is reported as ABORTED.
     */
    private void throwExceptionIfConnectionClosed(RepositoryConnection connection) {
        if (!connection.isOpen()) {
            throw new QueryInterruptedException("Query was interrupted");
        }
    }

    @NotNull
    private Function<byte[], Data> createMessageBuilder() {
        // Turns each byte array the RpcOutputStream hands over into one Data response message.
        return byteData -> Data.newBuilder().setData(GraphDBByteString.wrap(byteData)).build();
    }

    /**
     * @param query A {@link org.eclipse.rdf4j.query.QueryLanguage#SPARQL} graph query.
     */
    private void evaluateGraphQuery(Repository repository,
                                    Query query,
                                    StreamObserver<Data> responseObserver) {
        setTrackAlias(query);
        try (RepositoryConnection connection = repository.getConnection()) {
            GraphQuery graphQuery = parseGraphQuery(connection, query);
            try (GraphQueryResult result = graphQuery.evaluate();
                 RpcOutputStream stream = new RpcOutputStream(responseObserver, MESSAGE_SIZE,
                     createMessageBuilder())) {
                RDFWriter writer = getRdfWriter(query.getMime(), stream);
                // Must run before reporting starts, because the JSON-LD 1.1 writer takes its
                // profile and connection before any statement is written.
                setJSONLD11Profile(query.getHeaderList(), writer, connection);
                QueryResults.report(resultWithDistinctLimitAndOffset(result, query), writer);
                throwExceptionIfConnectionClosed(connection);
            }
        } catch (RuntimeException ex) {
            responseObserver.onError(buildStatusRuntimeException(ex));
            throw ex;
        }
        responseObserver.onCompleted();
    }

    /**
     * Unlike the query paths, no alias is set and no SPARQL is parsed: the request's statement
     * pattern and named graphs go straight to RepositoryConnection.exportStatements.
     */
    private void exportStatements(Repository repository,
                                  Query query,
                                  StreamObserver<Data> responseObserver) {
        try (RpcOutputStream stream = new RpcOutputStream(responseObserver, MESSAGE_SIZE, createMessageBuilder())) {
            RDFWriter writer = getRdfWriter(query.getMime(), stream);
            SimpleValueFactory valueFactory = SimpleValueFactory.getInstance();
            // Named graphs here are parsed as N-Triples resources, unlike setMetadata, which takes
            // them as plain IRI strings. An empty list gives an empty contexts array, which RDF4J
            // treats as all contexts.
            Resource[] contexts = query.getNamedGraphsList().isEmpty() ? new Resource[]{} :
                query.getNamedGraphsList()
                     .stream()
                     .map(context -> NTriplesUtil.parseResource(context, valueFactory))
                     .toArray(Resource[]::new);
            try (RepositoryConnection connection = repository.getConnection()) {
                setJSONLD11Profile(query.getHeaderList(), writer, connection);
                Statement statement = query.getStatement();
                // An empty field becomes null, a wildcard. For example, subject "<urn:a>" with
                // empty predicate and object exports every statement whose subject is urn:a.
                Resource subject = statement.getSubject().isEmpty() ? null : NTriplesUtil.parseResource(statement.getSubject(),
                    valueFactory);
                IRI predicate = statement.getPredicate().isEmpty() ? null : NTriplesUtil.parseURI(statement.getPredicate(),
                    valueFactory);
                Value object = statement.getObject().isEmpty() ? null : NTriplesUtil.parseValue(statement.getObject(), valueFactory);
                connection.exportStatements(subject, predicate, object, query.getIncludeInferred(), writer, contexts);
                throwExceptionIfConnectionClosed(connection);
            }
        } catch (RuntimeException ex) {
            responseObserver.onError(buildStatusRuntimeException(ex));
            throw ex;
        }
        responseObserver.onCompleted();
    }

    private void evaluateBooleanQuery(Repository repository, Query query, StreamObserver<BooleanData> responseObserver) {
        setTrackAlias(query);
        try (RepositoryConnection connection = repository.getConnection()) {
            BooleanQuery booleanQuery = parseBooleanQuery(connection, query);
            boolean booleanResult = booleanQuery.evaluate();
            // Checked before the answer is sent, so a result from an interrupted evaluation is
            // never delivered as a real true or false.
            throwExceptionIfConnectionClosed(connection);
            BooleanData booleanData = BooleanData.newBuilder()
                    .setResult(booleanResult)
                    .build();
            // The boolean answer always goes out as exactly one BooleanData message followed by
            // completion.
            responseObserver.onNext(booleanData);
            responseObserver.onCompleted();
        } catch (RuntimeException ex) {
            responseObserver.onError(buildStatusRuntimeException(ex));
            throw ex;
        }
    }

    /**
     * Only JSON-LD 1.1 writers are configured. The profile is parsed from the forwarded Accept and
     * Link headers, either of which may be absent. A bad link surfaces as InvalidLinkException,
     * which maps to INVALID_ARGUMENT.
     */
    private void setJSONLD11Profile(List<Header> headerList, RDFWriter writer, RepositoryConnection connection) {
        if (writer instanceof GraphDBJSONLD11Writer) {
            Optional<String> acceptHeader = getHeaderValue(headerList, "Accept");
            Optional<String> linkHeader = getHeaderValue(headerList, "Link");
            JsonLDUtils.JsonLDProfile jsonLDProfile = JsonLDUtils.parseProfile(acceptHeader, linkHeader);
            ((GraphDBJSONLD11Writer) writer).setProfile(jsonLDProfile);
            ((GraphDBJSONLD11Writer) writer).setRepoConnection(connection);
        }
    }

    private RDFWriter getRdfWriter(String mimeType, RpcOutputStream stream) {
        // An unknown MIME type throws UnsupportedRDFormatException, reported to the client as
        // UNKNOWN.
        RDFFormat format = Rio.getWriterFormatForMIMEType(mimeType)
                             .orElseThrow(() -> new UnsupportedRDFormatException("Unknown MIME type for RDF format: " +
                                 mimeType));
        return Rio.createWriter(format, stream);
    }

    /**
     * Copies request options onto a prepared query. A dataset is built only when at least one
     * default or named graph is given, otherwise the query keeps its own. Bindings are decoded
     * with the RDF4J HTTP protocol value encoding. The timeout is set only when positive, and the
     * inference flag is always set.
     */
    private void setMetadata(org.eclipse.rdf4j.query.Query query, Query grpcQuery) {
        if (grpcQuery.getDefaultGraphsCount() > 0 || grpcQuery.getNamedGraphsCount() > 0) {
            SimpleDataset dataset = new SimpleDataset();

            for (String defaultGraph : grpcQuery.getDefaultGraphsList()) {
                dataset.addDefaultGraph(SimpleValueFactory.getInstance().createIRI(defaultGraph));
            }
            for (String namedGraph : grpcQuery.getNamedGraphsList()) {
                dataset.addNamedGraph(SimpleValueFactory.getInstance().createIRI(namedGraph));
            }

            query.setDataset(dataset);
        }
        if (grpcQuery.getParametersCount() > 0) {
            for (Binding binding : grpcQuery.getParametersList()) {
                query.setBinding(binding.getName(), Protocol.decodeValue(binding.getEncodedValue(), SimpleValueFactory.getInstance()));
            }
        }
        if (grpcQuery.getTimeoutMillis() > 0) {
            query.setMaxExecutionTime(grpcQuery.getTimeoutMillis());
        }
        query.setIncludeInferred(grpcQuery.getIncludeInferred());
    }

    private TupleQuery parseTupleQuery(RepositoryConnection repositoryCon, Query query) {
        // The split path is taken only for requests flagged as SOS split queries whose parsed root
        // has sub-steps; otherwise the query is prepared normally below. The split path does not
        // use the request's base URI.
        if (query.getIsSOSSplitQuery()) {
            SOSSplitQuery splitQuery = SOSSplitQuery.parse(query.getQuery(), query.getSplitQueryLimit());
            if (splitQuery.getRootQuery().hasSubSteps()) {
                // The thread count comes from configuration on every call and defaults to 1.
                int numOfThreads = Config.getPropertyAsInt("graphdb.sos.cluster.numOfThreads", 1);
                // Sub-queries are prepared on the same connection, and build runs before
                // setMetadata so the metadata is set on the fully built split query.
                splitQuery.setParserOp(repositoryCon::prepareTupleQuery);
                splitQuery.build(numOfThreads);
                setMetadata(splitQuery, query);
                return splitQuery;
            }
        }
        // trimToNull turns a blank base into null, so no base URI is passed.
        TupleQuery parsedQuery = repositoryCon.prepareTupleQuery(
            QueryLanguage.SPARQL, query.getQuery(), StringUtils.trimToNull(query.getBase()));
        setMetadata(parsedQuery, query);
        return parsedQuery;
    }

    private GraphQuery parseGraphQuery(RepositoryConnection repositoryCon, Query query) {
        GraphQuery graphQuery = repositoryCon.prepareGraphQuery(QueryLanguage.SPARQL,
            query.getQuery(), StringUtils.trimToNull(query.getBase()));
        setMetadata(graphQuery, query);
        return graphQuery;
    }

    private BooleanQuery parseBooleanQuery(RepositoryConnection repositoryCon, Query query) {
        BooleanQuery parsedQuery = repositoryCon.prepareBooleanQuery(QueryLanguage.SPARQL,
            query.getQuery(), StringUtils.trimToNull(query.getBase()));
        setMetadata(parsedQuery, query);
        return parsedQuery;
    }

    /**
     * Malformed SPARQL, invalid JSON-LD links and missing whitelist patterns map to
     * INVALID_ARGUMENT; interruption to ABORTED; evaluation and RDF writer errors to INTERNAL;
     * access denial to PERMISSION_DENIED; anything else to UNKNOWN. Only the message is kept as
     * the description; the exception itself is not attached as the cause.
     */
    private StatusRuntimeException buildStatusRuntimeException(Exception e) {
        Status status;
        if (e instanceof MalformedQueryException || e instanceof InvalidLinkException ||
            e instanceof NoWhitelistPatternsException) {
            //catch 400 related exceptions like malformed sparql, invalid json-ld link or no whitelist patterns for
            // import
            status = Status.INVALID_ARGUMENT;
        } else if (e instanceof QueryInterruptedException) {
            status = Status.ABORTED;
        } else if (e instanceof QueryEvaluationException || e instanceof RDFHandlerException) {
            status = Status.INTERNAL;
        } else if (e instanceof AccessDeniedException) {
            status = Status.PERMISSION_DENIED;
        } else {
            // Cover all other scenarios with unknown
            status = Status.UNKNOWN;
        }
        return new StatusRuntimeException(status.withDescription(e.getMessage()));
    }

    @Override
    public void onApplicationEvent(PropertyChangedEvent event) {
        // Property events with any other key are ignored, and nothing ever clears the flag.
        if ("semantic.locations.initialized".equals(event.getKey())) {
            this.serverInitialized = true;
        }
    }

    private void setTrackAlias(Query query) {
        if (StringUtils.isNotEmpty(query.getTrackAlias())) {
            GraphDBHTTPContext.setTrackAlias(query.getTrackAlias());
        }
    }

    /**
     * Distinct runs before limit and offset, so they count distinct rows: rows a, a, b with
     * distinct, offset 1 and limit 1 yield only b.
     */
    private TupleQueryResult resultWithDistinctLimitAndOffset(TupleQueryResult queryResult, Query query) {
        if (query.getDistinct()) {
            queryResult = QueryResults.distinctResults(queryResult);
        }
        return QueryResults.limitResults(queryResult, query.getLimit(), query.getOffset());
    }

    /**
     * The same distinct-then-limit order as the tuple overload, applied to statements.
     */
    private GraphQueryResult resultWithDistinctLimitAndOffset(GraphQueryResult queryResult, Query query) {
        if (query.getDistinct()) {
            queryResult = QueryResults.distinctResults(queryResult);
        }
        return QueryResults.limitResults(queryResult, query.getLimit(), query.getOffset());
    }

    @VisibleForTesting
    Optional<String> getHeaderValue(List<Header> headerList, String headerKey) {
        return headerList
            .stream()
            .filter(header -> headerKey.equalsIgnoreCase(header.getHeaderKey()))
            .map(Header::getHeaderValue)
            .findAny();
    }
}
