// Stand-in for the database engine's query monitor of one repository, registered in the platform
// MBean server as com.zenvatra:type=RepositoryMonitor,name=<quoted repository id>: the queries and
// updates running on the store's connections (stopped on request), its open connections and
// transactions, and the entity pool counters registered beside it as
// com.zenvatra:type=Metrics,repository=<quoted id>,name=epool.read|epool.write|epool.size (Count).
package com.zenvatra.trree;

import com.google.common.collect.MapMaker;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.trree.RepositoryMonitorTrackRecord.Type;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UpdateExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.RDFStarTripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.sail.SailConnection;

public class RepositoryMonitor implements RepositoryMonitorMXBean {
	/**
	 * A query running longer than this counts as slow.
	 */
	public static final long SLOW_QUERY_MS = 10_000;

	public interface CounterMXBean {
		long getCount();
	}

	private final Map<Long, Track> running = new ConcurrentSkipListMap<>();
	private final Set<SailConnection> connections = ConcurrentHashMap.newKeySet();
	private final AtomicLong lastTrackId = new AtomicLong();
	private final LongAdder slowQueries = new LongAdder();
	private final LongAdder suboptimalQueries = new LongAdder();
	private final LongAdder entityReads = new LongAdder();
	private final LongAdder entityWrites = new LongAdder();
	private final List<ObjectName> registered = new ArrayList<>();
	private final Map<Object, String> sparqlTexts = new MapMaker().weakKeys().makeMap();

	/**
	 * Registers the monitor and its entity pool counters under the repository id.
	 */
	synchronized void register(String repositoryId, LongSupplier entityPoolSize) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		String quoted = ObjectName.quote(repositoryId);
		try {
			register(server, new ObjectName("com.zenvatra:type=RepositoryMonitor,name=" + quoted), this);
			register(server, counter(quoted, "epool.read"), counterBean(entityReads::sum));
			register(server, counter(quoted, "epool.write"), counterBean(entityWrites::sum));
			register(server, counter(quoted, "epool.size"), counterBean(entityPoolSize));
		} catch (JMException e) {
			throw new IllegalStateException("Cannot register the monitor of repository " + repositoryId, e);
		}
	}

	private static ObjectName counter(String quotedId, String name) throws JMException {
		return new ObjectName("com.zenvatra:type=Metrics,repository=" + quotedId + ",name=" + name);
	}

	private static StandardMBean counterBean(LongSupplier count) {
		return new StandardMBean(count::getAsLong, CounterMXBean.class, true);
	}

	private void register(MBeanServer server, ObjectName name, Object bean) throws JMException {
		if (server.isRegistered(name)) {
			server.unregisterMBean(name);
		}
		server.registerMBean(bean, name);
		registered.add(name);
	}

	synchronized void unregister() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (ObjectName name : registered) {
			try {
				server.unregisterMBean(name);
			} catch (JMException e) {
				// already gone
			}
		}
		registered.clear();
	}

	void connectionOpened(SailConnection connection) {
		connections.add(connection);
	}

	void connectionClosed(SailConnection connection) {
		connections.remove(connection);
	}

	/**
	 * Counts the values a commit added that the store did not hold before.
	 */
	void countNewEntities(long count) {
		entityWrites.add(count);
	}

	/**
	 * Remembers the SPARQL text of a parsed query or update operation until it is evaluated.
	 */
	public void describe(Object parsed, String sparql) {
		sparqlTexts.put(parsed, sparql);
	}

	Track startQuery(TupleExpr query) {
		if (hasCartesianProduct(query)) {
			suboptimalQueries.increment();
		}
		return start(Type.QUERY, query);
	}

	Track startUpdate(UpdateExpr update) {
		return start(Type.UPDATE, update);
	}

	private Track start(Type type, Object parsed) {
		Track track = new Track(lastTrackId.incrementAndGet(), type,
			sparqlTexts.getOrDefault(parsed, parsed.toString()));
		running.put(track.id, track);
		return track;
	}

	/**
	 * A join of two parts that share no variable gives every combination of their answers.
	 */
	private static boolean hasCartesianProduct(TupleExpr query) {
		boolean[] found = {false};
		query.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Join join) {
				found[0] |= Collections.disjoint(join.getLeftArg().getBindingNames(),
					join.getRightArg().getBindingNames());
				super.meet(join);
			}
		});
		return found[0];
	}

	@Override
	public RepositoryMonitorTrackRecord[] getTrackRecords() {
		return running.values().toArray(new RepositoryMonitorTrackRecord[0]);
	}

	@Override
	public int getTrackRecordsNumber() {
		return running.size();
	}

	@Override
	public long getSlowQueries() {
		return slowQueries.sum() + running.values().stream()
			.filter(track -> track.type == Type.QUERY && track.getMsSinceCreated() > SLOW_QUERY_MS).count();
	}

	@Override
	public long getSuboptimalQueries() {
		return suboptimalQueries.sum();
	}

	@Override
	public long getActiveTransactions() {
		return connections.stream().filter(SailConnection::isActive).count();
	}

	@Override
	public long getOpenConnections() {
		return connections.size();
	}

	@Override
	public boolean requestStop(String trackId) {
		Track track = running.get(parseTrackId(trackId));
		return track != null && track.requestStop();
	}

	@Override
	public boolean requestStopByAlias(String trackAlias) {
		return running.values().stream().filter(track -> track.getTrackAlias().equals(trackAlias))
			.map(Track::requestStop).reduce(false, Boolean::logicalOr);
	}

	/**
	 * @return the SPARQL of a running operation, "# Operation expired" for one that has ended and
	 *         null for an id never given
	 */
	@Override
	public String getFullSparqlString(String trackId) {
		long id = parseTrackId(trackId);
		Track track = running.get(id);
		if (track != null) {
			return track.sparql;
		}
		return id > 0 && id <= lastTrackId.get() ? "# Operation expired" : null;
	}

	private static long parseTrackId(String trackId) {
		try {
			return Long.parseLong(trackId.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	/**
	 * One running query or update: it ends when its result is closed or exhausted, or when the
	 * update ends, and it stops its evaluation once asked to.
	 */
	public class Track implements RepositoryMonitorTrackRecord {
		private final long id;
		private final Type type;
		private final String sparql;
		private final String username = GraphDBHTTPContext.getAuthenticatedUser().getUsername();
		private final String alias = GraphDBHTTPContext.getTrackAlias();
		private final long created = System.currentTimeMillis();
		private final LongAdder operations = new LongAdder();
		private volatile boolean requestedToStop;

		Track(long id, Type type, String sparql) {
			this.id = id;
			this.type = type;
			this.sparql = sparql;
		}

		boolean requestStop() {
			requestedToStop = true;
			return true;
		}

		void checkStop() {
			if (requestedToStop) {
				throw new QueryInterruptedException(
					(type == Type.UPDATE ? "Update " : "Query ") + id + " was stopped on request");
			}
		}

		void step() {
			checkStop();
			operations.increment();
		}

		void end() {
			if (running.remove(id) != null && type == Type.QUERY && getMsSinceCreated() > SLOW_QUERY_MS) {
				slowQueries.increment();
			}
		}

		/**
		 * @return the result, ending this track when it is closed or exhausted
		 */
		<T> CloseableIteration<T> follow(CloseableIteration<T> result) {
			return new Watched<>(result, this::step, this::end);
		}

		/**
		 * @return the store's statements for the evaluation, each lookup checking for a stop request
		 */
		TripleSource watch(TripleSource source) {
			return new RDFStarTripleSource() {
				@Override
				public CloseableIteration<? extends Statement> getStatements(Resource subj, IRI pred, Value obj,
					Resource... contexts) {
					checkStop();
					return watched(source.getStatements(subj, pred, obj, contexts));
				}

				@Override
				public CloseableIteration<? extends Statement> getStatements(StatementOrder order, Resource subj,
					IRI pred, Value obj, Resource... contexts) {
					checkStop();
					return watched(source.getStatements(order, subj, pred, obj, contexts));
				}

				@Override
				public Set<StatementOrder> getSupportedOrders(Resource subj, IRI pred, Value obj, Resource... contexts) {
					return source.getSupportedOrders(subj, pred, obj, contexts);
				}

				@Override
				public Comparator<Value> getComparator() {
					return source.getComparator();
				}

				@Override
				public CloseableIteration<? extends Triple> getRdfStarTriples(Resource subj, IRI pred, Value obj) {
					checkStop();
					return ((RDFStarTripleSource) source).getRdfStarTriples(subj, pred, obj);
				}

				@Override
				public ValueFactory getValueFactory() {
					return source.getValueFactory();
				}
			};
		}

		private CloseableIteration<Statement> watched(CloseableIteration<? extends Statement> statements) {
			return new Watched<>(statements, () -> {
				checkStop();
				entityReads.add(3);
			}, () -> {
			});
		}

		@Override
		public String getTrackId() {
			return Long.toString(id);
		}

		@Override
		public String getTrackAlias() {
			// a query another node forwarded keeps the alias it has there
			return alias != null ? alias : id + "@" + getNode();
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String getNode() {
			return Config.getRPCAddress();
		}

		@Override
		public boolean isRequestedToStop() {
			return requestedToStop;
		}

		@Override
		public String getSparqlString() {
			return sparql;
		}

		@Override
		public State getState() {
			return requestedToStop ? State.STOPPING : State.RUNNING;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public long getNumberOfOperations() {
			return operations.sum();
		}

		@Override
		public long getMsSinceCreated() {
			return System.currentTimeMillis() - created;
		}

		@Override
		public String getHumanLifetime() {
			return DurationFormatUtils.formatDurationWords(getMsSinceCreated(), true, true);
		}
	}

	/**
	 * An iteration that runs a check before each element and an action once it is closed or
	 * exhausted.
	 */
	private static class Watched<T> implements CloseableIteration<T> {
		private final CloseableIteration<? extends T> delegate;
		private final Runnable beforeNext;
		private final Runnable onEnd;
		private boolean ended;

		Watched(CloseableIteration<? extends T> delegate, Runnable beforeNext, Runnable onEnd) {
			this.delegate = delegate;
			this.beforeNext = beforeNext;
			this.onEnd = onEnd;
		}

		@Override
		public boolean hasNext() {
			if (ended) {
				return false;
			}
			boolean hasNext = delegate.hasNext();
			if (!hasNext) {
				close();
			}
			return hasNext;
		}

		@Override
		public T next() {
			if (ended) {
				throw new NoSuchElementException();
			}
			beforeNext.run();
			return delegate.next();
		}

		@Override
		public void remove() {
			delegate.remove();
		}

		@Override
		public void close() {
			if (!ended) {
				ended = true;
				try {
					delegate.close();
				} finally {
					onEnd.run();
				}
			}
		}
	}
}
