// Stand-in for the database server's RDF4J HTTP protocol endpoint over the local repositories
// (GraphDBRepositoryManagerHolder): /protocol, the repository list, queries, size, configuration,
// namespaces and statements, as RDF4J's RemoteRepositoryManager and HTTPRepository ask for them. A repository
// is read with READ_REPO access and changed with WRITE_REPO access of the current user.
package com.zenvatra.graphdb.http;

import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker.AccessType;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.GraphDBRepositoryManagerHolder;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.common.exception.RDF4JException;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.http.protocol.Protocol;
import org.eclipse.rdf4j.http.protocol.error.ErrorInfo;
import org.eclipse.rdf4j.http.protocol.error.ErrorType;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.Operation;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.resultio.BooleanQueryResultFormat;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultWriter;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.repository.manager.RepositoryInfo;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.Rio;

public class RDF4JProtocolServlet extends HttpServlet {
	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private final transient GraphDBRepositoryAccessChecker accessChecker;

	public RDF4JProtocolServlet(GraphDBRepositoryAccessChecker accessChecker) {
		this.accessChecker = accessChecker;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// "protocol", "repositories", "repositories/<id>" or
		// "repositories/<id>/<size|config|namespaces|statements>"
		String[] path = (request.getServletPath() + StringUtils.defaultString(request.getPathInfo())).substring(1)
			.split("/");
		GraphDBRepositoryManager manager = GraphDBRepositoryManagerHolder.getRepositoryManager();
		try {
			if (path[0].equals("protocol")) {
				text(response, 200, Protocol.VERSION);
			} else if (manager == null) {
				text(response, 503, "The repositories are not started yet.");
			} else if (path.length == 1) {
				listRepositories(request, response, manager);
			} else if (request.getMethod().equals("PUT") && path.length == 2
				|| request.getMethod().equals("POST") && path.length == 3 && path[2].equals("config")) {
				if (!GraphDBHTTPContext.getAuthenticatedUser().hasRole("ROLE_REPO_MANAGER")) {
					text(response, 403, "Repository management is not allowed");
					return;
				}
				Model model = Rio.parse(request.getInputStream(), "", contentFormat(request));
				manager.addRepositoryConfig(RepositoryConfigUtil.getRepositoryConfig(model, path[1]));
				response.setStatus(204);
			} else if (!manager.hasRepositoryConfig(path[1])) {
				text(response, 404, "Unknown repository: " + path[1]);
			} else {
				AccessType access = request.getMethod().equals("GET") || path.length == 2 ? AccessType.READ_REPO
					: AccessType.WRITE_REPO;
				if (!accessChecker.hasAccess(path[1], access)) {
					text(response, 403, "No " + access + " access to repository " + path[1]);
					return;
				}
				try (RepositoryConnection connection = manager.getRepository(path[1]).getConnection()) {
					repository(request, response, manager, connection, path[1], path.length > 2 ? path[2] : "");
				}
			}
		} catch (MalformedQueryException e) {
			text(response, 400, new ErrorInfo(ErrorType.MALFORMED_QUERY, e.getMessage()).toString());
		} catch (RDFParseException e) {
			text(response, 400, new ErrorInfo(ErrorType.MALFORMED_DATA, e.getMessage()).toString());
		} catch (RDF4JException e) {
			text(response, 500, e.getMessage());
		}
	}

	private TupleQueryResultWriter tupleWriter(HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		return QueryResultIO.createTupleWriter(
			format(request, response, QueryResultIO::getWriterFormatForMIMEType, TupleQueryResultFormat.JSON),
			response.getOutputStream());
	}

	private void listRepositories(HttpServletRequest request, HttpServletResponse response,
		GraphDBRepositoryManager manager) throws IOException {
		String base = request.getRequestURL().toString();
		TupleQueryResultWriter writer = tupleWriter(request, response);
		writer.startQueryResult(List.of("uri", "id", "title", "readable", "writable"));
		for (RepositoryInfo info : manager.getAllRepositoryInfos()) {
			MapBindingSet row = new MapBindingSet();
			row.addBinding("uri", VF.createIRI(base + "/" + info.getId()));
			row.addBinding("id", VF.createLiteral(info.getId()));
			row.addBinding("title", VF.createLiteral(StringUtils.defaultString(info.getDescription())));
			row.addBinding("readable", VF.createLiteral(accessChecker.hasAccess(info.getId(), AccessType.READ_REPO)));
			row.addBinding("writable", VF.createLiteral(accessChecker.hasAccess(info.getId(), AccessType.WRITE_REPO)));
			writer.handleSolution(row);
		}
		writer.endQueryResult();
	}

	private void repository(HttpServletRequest request, HttpServletResponse response, GraphDBRepositoryManager manager,
		RepositoryConnection connection, String id, String part) throws IOException {
		Resource[] contexts = Protocol.decodeContexts(request.getParameterValues(Protocol.CONTEXT_PARAM_NAME), VF);
		boolean infer = !"false".equals(request.getParameter(Protocol.INCLUDE_INFERRED_PARAM_NAME));
		String update = request.getParameter(Protocol.UPDATE_PARAM_NAME);
		if (part.equals("size")) {
			text(response, 200, String.valueOf(connection.size(contexts)));
		} else if (part.equals("config")) {
			Model model = new LinkedHashModel();
			manager.getRepositoryConfig(id).export(model, VF.createBNode());
			Rio.write(model, response.getOutputStream(),
				format(request, response, Rio::getWriterFormatForMIMEType, RDFFormat.TURTLE));
		} else if (part.equals("namespaces") && request.getMethod().equals("GET")) {
			TupleQueryResultWriter writer = tupleWriter(request, response);
			writer.startQueryResult(List.of("prefix", "namespace"));
			for (Namespace namespace : Iterations.asList(connection.getNamespaces())) {
				MapBindingSet row = new MapBindingSet();
				row.addBinding("prefix", VF.createLiteral(namespace.getPrefix()));
				row.addBinding("namespace", VF.createLiteral(namespace.getName()));
				writer.handleSolution(row);
			}
			writer.endQueryResult();
		} else if (part.equals("statements") && request.getMethod().equals("GET")) {
			connection.exportStatements(
				Protocol.decodeResource(request.getParameter(Protocol.SUBJECT_PARAM_NAME), VF),
				Protocol.decodeURI(request.getParameter(Protocol.PREDICATE_PARAM_NAME), VF),
				Protocol.decodeValue(request.getParameter(Protocol.OBJECT_PARAM_NAME), VF), infer,
				Rio.createWriter(format(request, response, Rio::getWriterFormatForMIMEType, RDFFormat.NQUADS),
					response.getOutputStream()), contexts);
		} else if (part.equals("statements") && update != null) {
			bind(request, connection.prepareUpdate(QueryLanguage.SPARQL, update,
				request.getParameter(Protocol.BASEURI_PARAM_NAME)), infer).execute();
			response.setStatus(204);
		} else if (part.equals("statements") && request.getMethod().equals("POST")) {
			connection.add(request.getInputStream(), StringUtils.defaultString(
				request.getParameter(Protocol.BASEURI_PARAM_NAME)), contentFormat(request), contexts);
			response.setStatus(204);
		} else if (part.isEmpty() && !request.getMethod().equals("DELETE")) {
			query(request, response, connection, infer);
		} else {
			// In this stub, DELETE of a repository, DELETE or PUT of statements, and the contexts
			// and transactions resources all end here with 404, whereas the RDF4J REST protocol
			// defines each of them.
			text(response, 404, "Not found: " + part);
		}
	}

	private void query(HttpServletRequest request, HttpServletResponse response, RepositoryConnection connection,
		boolean infer) throws IOException {
		String queryString = request.getParameter(Protocol.QUERY_PARAM_NAME);
		if (queryString == null) {
			queryString = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		Operation query = bind(request, connection.prepareQuery(QueryLanguage.SPARQL, queryString,
			request.getParameter(Protocol.BASEURI_PARAM_NAME)), infer);
		String timeout = request.getParameter(Protocol.TIMEOUT_PARAM_NAME);
		if (timeout != null) {
			query.setMaxExecutionTime(Integer.parseInt(timeout));
		}
		OutputStream out = response.getOutputStream();
		if (query instanceof TupleQuery tupleQuery) {
			tupleQuery.evaluate(tupleWriter(request, response));
		} else if (query instanceof GraphQuery graphQuery) {
			graphQuery.evaluate(Rio.createWriter(
				format(request, response, Rio::getWriterFormatForMIMEType, RDFFormat.TURTLE), out));
		} else {
			QueryResultIO.writeBoolean(((BooleanQuery) query).evaluate(), format(request, response,
				QueryResultIO::getBooleanWriterFormatForMIMEType, BooleanQueryResultFormat.JSON), out);
		}
	}

	/**
	 * Sets the operation's inference, its dataset (default-graph-uri, named-graph-uri) and its
	 * bindings ($name=value).
	 */
	private <T extends Operation> T bind(HttpServletRequest request, T operation, boolean infer) {
		operation.setIncludeInferred(infer);
		String[] defaultGraphs = request.getParameterValues(Protocol.DEFAULT_GRAPH_PARAM_NAME);
		String[] namedGraphs = request.getParameterValues(Protocol.NAMED_GRAPH_PARAM_NAME);
		if (defaultGraphs != null || namedGraphs != null) {
			SimpleDataset dataset = new SimpleDataset();
			for (String graph : defaultGraphs == null ? new String[0] : defaultGraphs) {
				dataset.addDefaultGraph(VF.createIRI(graph));
			}
			for (String graph : namedGraphs == null ? new String[0] : namedGraphs) {
				dataset.addNamedGraph(VF.createIRI(graph));
			}
			operation.setDataset(dataset);
		}
		for (String name : Collections.list(request.getParameterNames())) {
			if (name.startsWith(Protocol.BINDING_PREFIX)) {
				operation.setBinding(name.substring(1), Protocol.decodeValue(request.getParameter(name), VF));
			}
		}
		return operation;
	}

	/**
	 * @return the first format of the Accept header that the lookup knows, else the fallback; set
	 * as the response's content type
	 */
	private static <F extends FileFormat> F format(HttpServletRequest request, HttpServletResponse response,
		Function<String, Optional<F>> lookup, F fallback) {
		F format = fallback;
		for (String type : StringUtils.defaultString(request.getHeader("Accept")).split(",")) {
			Optional<F> accepted = lookup.apply(StringUtils.substringBefore(type, ";").trim());
			if (accepted.isPresent()) {
				format = accepted.get();
				break;
			}
		}
		response.setContentType(format.getDefaultMIMEType() + (format.hasCharset() ? ";charset=UTF-8" : ""));
		return format;
	}

	private static RDFFormat contentFormat(HttpServletRequest request) {
		return Rio.getParserFormatForMIMEType(StringUtils.substringBefore(request.getContentType(), ";").trim())
			.orElseThrow(() -> new RDFParseException("Unsupported content type " + request.getContentType()));
	}

	private static void text(HttpServletResponse response, int status, String text) throws IOException {
		if (!response.isCommitted()) {
			response.reset();
		}
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		response.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}
}
