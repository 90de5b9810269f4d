package com.zenvatra.forest.core.semantic;

import com.zenvatra.forest.core.semantic.location.SemanticLocationAuth;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.security.AuthType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Remembers the last location and repository used, in the persisted settings, and brings them
 * back once after a restart: the location is attached again with its credentials and the
 * repository becomes its default.
 */
@Component
public class LastRunSemanticStateHelper {
	private static final Logger LOG = LoggerFactory.getLogger(LastRunSemanticStateHelper.class);
	private static final String PROPERTY = "lastRunLocation";

	private final SemanticLocationManagement locationManagement;
	private final PersistedConfig persistedConfig;
	private final AtomicBoolean restored = new AtomicBoolean();
	private volatile Map<String, String> lastRun;

	public LastRunSemanticStateHelper(@Lazy SemanticLocationManagement locationManagement,
		PersistedConfig persistedConfig) {
		this.locationManagement = locationManagement;
		this.persistedConfig = persistedConfig;
	}

	/**
	 * Restores the last location and repository on the first call only; later calls, also those
	 * made while restoring, return at once.
	 */
	public void initLocationAndRepositoryOnce(HttpServletRequest request) {
		if (!restored.compareAndSet(false, true)) {
			return;
		}
		lastRun = persistedConfig.getMap(PROPERTY, String.class);
		String location = lastRun.get("location");
		if (location == null) {
			return;
		}
		try {
			SemanticLocationAuth semanticLocation = location.isEmpty() ? locationManagement.getSystemLocation()
				: locationManagement.addLocation(location, AuthType.valueOf(lastRun.get("authType")),
					LocationType.valueOf(lastRun.get("locationType")), lastRun.get("username"),
					lastRun.get("password"), null, false);
			semanticLocation.setDefaultRepository(lastRun.get("repository"));
		} catch (Exception e) {
			LOG.warn("Cannot restore the last used location {}: {}", location, e.getMessage());
		}
	}

	/**
	 * Stores the location and repository when they differ from the stored ones.
	 */
	public void saveLastRun(SemanticLocationAuth location, String repositoryID) {
		Map<String, String> state = new LinkedHashMap<>();
		state.put("location", location.isSystem() ? "" : location.getLocation());
		state.put("authType", location.getAuthType().name());
		state.put("locationType", location.getLocationType().name());
		state.put("username", location.getUsername());
		state.put("password", location.getPassword());
		state.put("repository", repositoryID);
		if (!state.equals(lastRun)) {
			lastRun = state;
			persistedConfig.saveMap(PROPERTY, state, String.class);
		}
	}

	public void locationRemoved(SemanticLocationAuth location) {
		if (lastRun != null && location.getLocation().equals(lastRun.get("location"))) {
			lastRun = new LinkedHashMap<>();
			persistedConfig.saveMap(PROPERTY, lastRun, String.class);
		}
	}
}
