// Stand-in for the engine's tuple query split into sub-queries that run in parallel. The stand-in
// does not split: the root of a parsed query has no sub-steps, and a built query runs as one query
// prepared by the parser operation.
package com.zenvatra.graphdb.sesame.sos;

import java.util.function.Function;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.impl.AbstractQuery;

public class SOSSplitQuery extends AbstractQuery implements TupleQuery {
	private final String query;
	private Function<String, TupleQuery> parserOp;
	private TupleQuery built;

	private SOSSplitQuery(String query) {
		this.query = query;
	}

	/**
	 * @param limit the most results a sub-query fetches at a time
	 */
	public static SOSSplitQuery parse(String query, int limit) {
		return new SOSSplitQuery(query);
	}

	public SOSSplitQuery getRootQuery() {
		return this;
	}

	public boolean hasSubSteps() {
		return false;
	}

	public void setParserOp(Function<String, TupleQuery> parserOp) {
		this.parserOp = parserOp;
	}

	public void build(int numOfThreads) {
		built = parserOp.apply(query);
	}

	private TupleQuery prepared() {
		getBindings().forEach(binding -> built.setBinding(binding.getName(), binding.getValue()));
		built.setDataset(getDataset());
		built.setIncludeInferred(getIncludeInferred());
		built.setMaxExecutionTime(getMaxExecutionTime());
		return built;
	}

	@Override
	public TupleQueryResult evaluate() throws QueryEvaluationException {
		return prepared().evaluate();
	}

	@Override
	public void evaluate(TupleQueryResultHandler handler) throws QueryEvaluationException {
		prepared().evaluate(handler);
	}
}
