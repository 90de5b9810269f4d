// Stand-in for the database engine's repository: an RDF4J repository over one engine store. Its
// connections hand the SPARQL text of each query and update they prepare to the store's query
// monitor.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.OwlimSchemaRepository;

import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.Update;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.sail.SailBooleanQuery;
import org.eclipse.rdf4j.repository.sail.SailGraphQuery;
import org.eclipse.rdf4j.repository.sail.SailQuery;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailTupleQuery;
import org.eclipse.rdf4j.repository.sail.SailUpdate;
import org.eclipse.rdf4j.sail.SailException;

public class MonitorRepository extends SailRepository {

	public MonitorRepository(OwlimSchemaRepository sail) {
		super(sail);
	}

	public OwlimSchemaRepository getOwlimSail() {
		return (OwlimSchemaRepository) getSail();
	}

	@Override
	public SailRepositoryConnection getConnection() throws RepositoryException {
		if (!isInitialized()) {
			init();
		}
		try {
			return new MonitoredConnection(this);
		} catch (SailException e) {
			throw new RepositoryException(e);
		}
	}

	private static class MonitoredConnection extends SailRepositoryConnection {
		private final MonitorRepository repository;

		MonitoredConnection(MonitorRepository repository) {
			super(repository, repository.getSail().getConnection());
			this.repository = repository;
		}

		private <Q extends SailQuery> Q described(Q query, String text) {
			repository.getOwlimSail().getMonitor().describe(query.getParsedQuery().getTupleExpr(), text);
			return query;
		}

		@Override
		public SailQuery prepareQuery(QueryLanguage ql, String query, String baseURI) throws MalformedQueryException {
			return described(super.prepareQuery(ql, query, baseURI), query);
		}

		@Override
		public SailTupleQuery prepareTupleQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
			return described(super.prepareTupleQuery(ql, query, baseURI), query);
		}

		@Override
		public SailGraphQuery prepareGraphQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
			return described(super.prepareGraphQuery(ql, query, baseURI), query);
		}

		@Override
		public SailBooleanQuery prepareBooleanQuery(QueryLanguage ql, String query, String baseURI)
			throws MalformedQueryException {
			return described(super.prepareBooleanQuery(ql, query, baseURI), query);
		}

		@Override
		public Update prepareUpdate(QueryLanguage ql, String update, String baseURI)
			throws RepositoryException, MalformedQueryException {
			Update prepared = super.prepareUpdate(ql, update, baseURI);
			((SailUpdate) prepared).getParsedUpdate().getUpdateExprs()
				.forEach(expr -> repository.getOwlimSail().getMonitor().describe(expr, update));
			return prepared;
		}
	}
}
