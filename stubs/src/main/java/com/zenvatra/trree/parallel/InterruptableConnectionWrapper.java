// Stand-in for the engine's interruptible connection: every statement of a load passes through
// it, and after interruptAllImports() the next one ends the load with an error.
package com.zenvatra.trree.parallel;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.base.RepositoryConnectionWrapper;

public class InterruptableConnectionWrapper extends RepositoryConnectionWrapper {
	private volatile boolean interrupted;

	public InterruptableConnectionWrapper(RepositoryConnection delegate) {
		super(delegate.getRepository(), delegate);
		setParserConfig(delegate.getParserConfig());
	}

	public void interruptAllImports() {
		interrupted = true;
	}

	/**
	 * Parsing happens here, statement by statement, instead of inside the delegate.
	 */
	@Override
	protected boolean isDelegatingAdd() {
		return false;
	}

	@Override
	protected void addWithoutCommit(Resource subject, IRI predicate, Value object, Resource... contexts) {
		if (interrupted) {
			throw new RepositoryException("Import interrupted");
		}
		super.addWithoutCommit(subject, predicate, object, contexts);
	}
}
