// Stand-in for the database engine's store (the "graphdb:Sail"): an RDF4J memory store persisted
// in the repository's data directory. It counts its open connections, can freeze its storage
// (commits wait until it is resumed), drops the engine's sameAs switch graph from query
// datasets and reports a fingerprint of its content. Its replace-graph marker statements clear
// graphs in the transaction instead of being stored. Its query monitor tracks what runs on its
// connections; it answers health checks and keeps its counts, fingerprint and namespaces in
// owlim.properties (PersistedRepositoryState). It runs no plugins.
package com.zenvatra.trree;

import com.google.common.hash.Hashing;
import com.zenvatra.trree.config.OWLIMSailConfig;
import com.zenvatra.trree.entitypool.impl.TransactionalEntityPool;
import com.zenvatra.trree.health.CompositeHealthCheck;
import com.zenvatra.trree.health.HealthCheckable;
import com.zenvatra.trree.health.StoreHealthCheck;
import com.zenvatra.trree.sdk.impl.PluginManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.memory.MemoryStoreConnection;

public class OwlimSchemaRepository extends MemoryStore implements HealthCheckable {
	/**
	 * A dataset holding this graph asks the engine to leave owl:sameAs out of the query.
	 */
	public static final IRI DISABLE_SAME_AS = SimpleValueFactory.getInstance()
		.createIRI("http://www.zenvatra.com/disable-sameAs");

	private final AtomicInteger openConnections = new AtomicInteger();
	private final StampedLock storageLock = new StampedLock();
	private volatile long freezeStamp;
	private final PluginManager pluginManager = new PluginManager();
	private OWLIMSailConfig parameters = new OWLIMSailConfig();
	private volatile boolean shuttingDown;
	private final RepositoryMonitor monitor = new RepositoryMonitor();

	public OwlimSchemaRepository() {
		setPersist(true);
	}

	public RepositoryMonitor getMonitor() {
		return monitor;
	}

	@Override
	public CompositeHealthCheck getHealthCheck() {
		return new StoreHealthCheck(this, storageLock::isWriteLocked);
	}

	@Override
	protected void initializeInternal() throws SailException {
		super.initializeInternal();
		monitor.register(getDataDir().getName(), () -> getEntities().size());
	}

	@Override
	protected void shutDownInternal() throws SailException {
		monitor.unregister();
		shuttingDown = true;
		try {
			super.shutDownInternal();
		} finally {
			shuttingDown = false;
		}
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
		private final Set<Value> added = new HashSet<>();
		private RepositoryMonitor.Track update;
		private RepositoryMonitor.Track evaluating;

		OwlimConnection(MemoryStore sail) {
			super(sail);
			monitor.connectionOpened(this);
		}

		@Override
		protected void commitInternal() throws SailException {
			long stamp = storageLock.readLock();
			try {
				long newEntities = countNotHeld(added);
				super.commitInternal();
				monitor.countNewEntities(newEntities);
				PersistedRepositoryState.write(OwlimSchemaRepository.this);
			} finally {
				added.clear();
				storageLock.unlockRead(stamp);
			}
		}

		@Override
		protected void rollbackInternal() throws SailException {
			added.clear();
			super.rollbackInternal();
		}

		/**
		 * A statement with predicate replaceGraph clears its object graph (SESAME.NIL: the default
		 * graph), one with replaceGraphPrefix every graph whose IRI starts with its object.
		 */
		@Override
		public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
			if (update != null) {
				update.step();
			}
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
				Stream.concat(Stream.of(subj, pred, obj), Arrays.stream(contexts)).filter(Objects::nonNull)
					.forEach(added::add);
				super.addStatement(op, subj, pred, obj, contexts);
			}
		}

		@Override
		protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
			return monitored(tupleExpr,
				() -> super.evaluateInternal(tupleExpr, withoutSameAsSwitch(dataset), bindings, includeInferred));
		}

		/**
		 * Tracks the evaluation as a query, or as part of the update it serves, in the query monitor.
		 */
		private CloseableIteration<? extends BindingSet> monitored(TupleExpr tupleExpr,
			Supplier<CloseableIteration<? extends BindingSet>> evaluation) {
			RepositoryMonitor.Track track = update != null ? update : monitor.startQuery(tupleExpr);
			evaluating = track;
			try {
				CloseableIteration<? extends BindingSet> result = evaluation.get();
				return track == update ? result : track.follow(result);
			} catch (RuntimeException e) {
				if (track != update) {
					track.end();
				}
				throw e;
			} finally {
				evaluating = null;
			}
		}

		@Override
		protected EvaluationStrategy getEvaluationStrategy(Dataset dataset, TripleSource tripleSource) {
			return super.getEvaluationStrategy(dataset,
				evaluating != null ? evaluating.watch(tripleSource) : tripleSource);
		}

		@Override
		public void startUpdate(UpdateContext op) throws SailException {
			if (op != null) {
				update = monitor.startUpdate(op.getUpdateExpr());
			}
			super.startUpdate(op);
		}

		@Override
		protected void endUpdateInternal(UpdateContext op) throws SailException {
			try {
				super.endUpdateInternal(op);
			} finally {
				// flushing ends an update of its own (null), which is not the one being tracked
				if (op != null && update != null) {
					update.end();
					update = null;
				}
			}
		}

		@Override
		protected void closeInternal() throws SailException {
			try {
				super.closeInternal();
			} finally {
				monitor.connectionClosed(this);
			}
		}
	}

	/**
	 * @return how many of the values no committed statement holds
	 */
	private long countNotHeld(Set<Value> values) {
		try (SailConnection connection = getConnection()) {
			return values.stream().filter(value -> !(value instanceof Resource resource
				&& (connection.hasStatement(resource, null, null, false)
				|| connection.hasStatement(null, null, null, false, resource))
				|| value instanceof IRI iri && connection.hasStatement(null, iri, null, false)
				|| connection.hasStatement(null, null, value, false))).count();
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

	public OWLIMSailConfig getParameters() {
		return parameters;
	}

	public void setParameters(OWLIMSailConfig parameters) {
		this.parameters = parameters;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * @return the engine's own connection that plugin operations run on: none, as the stand-in
	 * runs no plugins
	 */
	public SailConnection getOwlimConnection() {
		return null;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public boolean isShutDown() {
		return !isInitialized();
	}

	/**
	 * @return the namespaces by prefix, in prefix order
	 */
	public Map<String, String> getNamespaceMappings() {
		Map<String, String> namespaces = new TreeMap<>();
		try (SailConnection connection = getConnection();
			CloseableIteration<? extends Namespace> iteration = connection.getNamespaces()) {
			iteration.forEachRemaining(namespace -> namespaces.put(namespace.getPrefix(), namespace.getName()));
		}
		return namespaces;
	}

	/**
	 * @return a fingerprint of the explicit statements: the same for stores holding the same
	 * statements, whatever their order and blank node labels
	 */
	public String getFingerprint() {
		long fingerprint = 0;
		try (SailConnection connection = getConnection();
			CloseableIteration<? extends Statement> statements = connection.getStatements(null, null, null, false)) {
			while (statements.hasNext()) {
				Statement st = statements.next();
				String text = Stream.of(st.getSubject(), st.getPredicate(), st.getObject(), st.getContext())
					.map(value -> value == null ? "" : value.isBNode() ? "_:" : NTriplesUtil.toNTriplesString(value))
					.collect(Collectors.joining(" "));
				fingerprint += Hashing.murmur3_128().hashString(text, StandardCharsets.UTF_8).asLong();
			}
		}
		return Long.toHexString(fingerprint);
	}
}
