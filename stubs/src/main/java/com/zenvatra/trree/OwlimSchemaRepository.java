// Stand-in for the database engine's store (the "graphdb:Sail"): an RDF4J memory store persisted
// in the repository's data directory. It counts its open connections, can freeze its storage
// (commits wait until it is resumed) and drops the engine's sameAs switch graph from query
// datasets. Its replace-graph marker statements clear graphs in the transaction instead of being
// stored.
package com.zenvatra.trree;

import com.zenvatra.trree.entitypool.impl.TransactionalEntityPool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.memory.MemoryStoreConnection;

public class OwlimSchemaRepository extends MemoryStore {
	/**
	 * A dataset holding this graph asks the engine to leave owl:sameAs out of the query.
	 */
	public static final IRI DISABLE_SAME_AS = SimpleValueFactory.getInstance()
		.createIRI("http://www.zenvatra.com/disable-sameAs");

	private final AtomicInteger openConnections = new AtomicInteger();
	private final StampedLock storageLock = new StampedLock();
	private volatile long freezeStamp;

	public OwlimSchemaRepository() {
		setPersist(true);
	}

	public boolean hasActiveConnections() {
		return openConnections.get() > 0;
	}

	/**
	 * Blocks commits until {@link #resumeStorage()}.
	 *
	 * @return false when the storage could not be frozen within the time
	 */
	public boolean tryFreezeStorage(long timeoutMs) {
		try {
			long stamp = storageLock.tryWriteLock(timeoutMs, TimeUnit.MILLISECONDS);
			if (stamp == 0) {
				return false;
			}
			freezeStamp = stamp;
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void resumeStorage() {
		if (storageLock.isWriteLocked()) {
			storageLock.unlockWrite(freezeStamp);
		}
	}

	public TransactionalEntityPool getEntities() {
		return new TransactionalEntityPool(this);
	}

	public boolean getIsEncryptionEnabled() {
		return false;
	}

	@Override
	protected NotifyingSailConnection getConnectionInternal() throws SailException {
		openConnections.incrementAndGet();
		return new OwlimConnection(this);
	}

	@Override
	protected void connectionClosed(SailConnection connection) {
		super.connectionClosed(connection);
		openConnections.decrementAndGet();
	}

	private class OwlimConnection extends MemoryStoreConnection {
		OwlimConnection(MemoryStore sail) {
			super(sail);
		}

		@Override
		protected void commitInternal() throws SailException {
			long stamp = storageLock.readLock();
			try {
				super.commitInternal();
			} finally {
				storageLock.unlockRead(stamp);
			}
		}

		/**
		 * A statement with predicate replaceGraph clears its object graph (SESAME.NIL: the default
		 * graph), one with replaceGraphPrefix every graph whose IRI starts with its object.
		 */
		@Override
		public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
			String marker = pred.stringValue();
			if (marker.equals("http://www.zenvatra.com/replaceGraph")) {
				clear(SESAME.NIL.equals(obj) ? null : (Resource) obj);
			} else if (marker.equals("http://www.zenvatra.com/replaceGraphPrefix")) {
				Resource[] graphs = Iterations.asList(getContextIDs()).stream()
					.filter(graph -> graph.stringValue().startsWith(obj.stringValue())).toArray(Resource[]::new);
				if (graphs.length > 0) {
					clear(graphs);
				}
			} else {
				super.addStatement(op, subj, pred, obj, contexts);
			}
		}

		@Override
		protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
			return super.evaluateInternal(tupleExpr, withoutSameAsSwitch(dataset), bindings, includeInferred);
		}
	}

	/**
	 * @return the dataset without the sameAs switch graph; null when nothing else is left in it
	 */
	static Dataset withoutSameAsSwitch(Dataset dataset) {
		if (dataset == null || !dataset.getDefaultGraphs().contains(DISABLE_SAME_AS)
			&& !dataset.getNamedGraphs().contains(DISABLE_SAME_AS)) {
			return dataset;
		}
		SimpleDataset result = new SimpleDataset();
		dataset.getDefaultGraphs().stream().filter(g -> !DISABLE_SAME_AS.equals(g)).forEach(result::addDefaultGraph);
		dataset.getNamedGraphs().stream().filter(g -> !DISABLE_SAME_AS.equals(g)).forEach(result::addNamedGraph);
		return result.getDefaultGraphs().isEmpty() && result.getNamedGraphs().isEmpty() ? null : result;
	}
}
