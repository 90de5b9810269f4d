// Stand-in for the database engine's health check of a running store: it reads its data
// ("read-availability"), takes writes unless its storage is frozen ("write-availability") and runs no
// query past the query monitor's slow-query time ("long-running-queries").
package com.zenvatra.trree.health;

import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.RepositoryMonitor;
import com.zenvatra.trree.RepositoryMonitorTrackRecord;
import com.zenvatra.trree.sdk.HealthResult;
import com.zenvatra.trree.sdk.HealthResult.Status;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.rdf4j.sail.SailConnection;

public class StoreHealthCheck extends CompositeHealthCheck {
	private final OwlimSchemaRepository store;
	private final BooleanSupplier frozen;

	public StoreHealthCheck(OwlimSchemaRepository store, BooleanSupplier frozen) {
		super(store.getDataDir() != null ? store.getDataDir().getName() : "store");
		this.store = store;
		this.frozen = frozen;
	}

	@Override
	public List<HealthCheck<?>> getChildren() {
		return List.of(check("read-availability", () -> {
			try (SailConnection connection = store.getConnection()) {
				connection.size();
				return Status.GREEN;
			} catch (RuntimeException e) {
				return Status.RED;
			}
		}), check("write-availability", () -> frozen.getAsBoolean() ? Status.YELLOW : Status.GREEN),
			check("long-running-queries", () -> Arrays.stream(store.getMonitor().getTrackRecords())
				.anyMatch(record -> record.getType() == RepositoryMonitorTrackRecord.Type.QUERY
					&& record.getMsSinceCreated() > RepositoryMonitor.SLOW_QUERY_MS) ? Status.YELLOW : Status.GREEN));
	}

	private static HealthCheck<HealthResult> check(String name, Supplier<Status> status) {
		return new HealthCheck<>(name) {
			@Override
			public HealthResult execute() {
				return new HealthResult(name, status.get());
			}
		};
	}
}
