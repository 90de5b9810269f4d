package com.zenvatra.forest.core.semantic;

import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.location.SemanticLocationAuth;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.util.PropertyChangedEvent;
import com.zenvatra.forest.core.util.RequestUtils;
import com.zenvatra.raft.config.ClusterConfig;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The hub the parts use to find the location and repository a request works on: the location
 * named by the request header X-GraphDB-Repository-Location (none or empty: the local system
 * location) and the repository named by X-GraphDB-Repository (none: the location's default).
 * <p>
 * Note: See also {@link SemanticLocationManagement}.
 */
@Component
public class SemanticDataManagement {
	public static final String LOCATION_HEADER = "X-GraphDB-Repository-Location";
	public static final String REPOSITORY_HEADER = "X-GraphDB-Repository";

	private final SemanticLocationManagement locationManagement;
	private final LastRunSemanticStateHelper lastRunSemanticStateHelper;
	private final ApplicationEventPublisher publisher;
	private volatile boolean initialized;

	public SemanticDataManagement(@Lazy SemanticLocationManagement locationManagement,
		LastRunSemanticStateHelper lastRunSemanticStateHelper, ApplicationEventPublisher publisher) {
		this.locationManagement = locationManagement;
		this.lastRunSemanticStateHelper = lastRunSemanticStateHelper;
		this.publisher = publisher;
	}

	/**
	 * Brings the system location up once the program has started, then tells the parts waiting
	 * for it.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void initializeLocations() {
		getLocationFromHeaderOrThrow("");
		initialized = true;
		publisher.publishEvent(new PropertyChangedEvent(this, "semantic.locations.initialized", "true"));
	}

	/**
	 * @return the location of the current request, or null before start-up finished or when the
	 * request names a location that is not attached
	 */
	@Nullable
	public SemanticLocation getCurrentLocation() {
		try {
			return getCurrentLocationOrThrow();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public SemanticLocation getCurrentLocationOrThrow() {
		if (!initialized) {
			throw new GraphDBWorkbenchException("The locations are not initialized yet.");
		}
		return getLocationFromHeaderOrThrow();
	}

	public SemanticLocation getLocationFromHeaderOrThrow() {
		HttpServletRequest request = RequestUtils.getRequest();
		return getLocationFromHeaderOrThrow(request == null ? "" : request.getHeader(LOCATION_HEADER));
	}

	/**
	 * @param location the location as the request header names it; null or empty is the system
	 * location
	 */
	public SemanticLocation getLocationFromHeaderOrThrow(@Nullable String location) {
		SemanticLocationAuth semanticLocation;
		try {
			semanticLocation = StringUtils.isEmpty(location) ? locationManagement.getSystemLocation()
				: locationManagement.getExistingLocationOrThrow(location);
		} catch (URISyntaxException e) {
			throw new GraphDBWorkbenchException("Invalid location " + location, e);
		}
		if (!(semanticLocation instanceof SemanticLocation repositoryLocation)) {
			throw new GraphDBWorkbenchException("Location " + location + " has no repositories of its own.");
		}
		repositoryLocation.initializeAsNeeded();
		return repositoryLocation;
	}

	/**
	 * @return the repository named by the request, else the current location's default repository
	 */
	public SemanticRepository getCurrentRepositoryOrThrow() {
		SemanticLocation location = getCurrentLocationOrThrow();
		HttpServletRequest request = RequestUtils.getRequest();
		String repositoryID = request == null ? null : request.getHeader(REPOSITORY_HEADER);
		if (StringUtils.isEmpty(repositoryID)) {
			repositoryID = location.getDefaultRepository();
		}
		if (StringUtils.isEmpty(repositoryID)) {
			throw new GraphDBWorkbenchException("No repository is selected.");
		}
		SemanticRepository repository = location.getRepository(repositoryID);
		lastRunSemanticStateHelper.saveLastRun(location, repositoryID);
		return repository;
	}

	/**
	 * Called when a location is detached: a remembered last location that was this one is
	 * forgotten.
	 */
	public void locationRemoved(SemanticLocationAuth location) {
		lastRunSemanticStateHelper.locationRemoved(location);
	}

	/**
	 * @return the installation ids of the attached remote database locations that answer
	 */
	public List<String> getGDBLocationsInstallationIds() {
		return locationManagement.getRepositoryLocations().stream()
			.filter(location -> !location.isLocal())
			.map(location -> fetchInstallationIdFromLocation(location.getLocation()))
			.filter(Objects::nonNull)
			.toList();
	}

	/**
	 * @return the installation id that the program at the address answers, or null when it does
	 * not answer
	 */
	@Nullable
	public String fetchInstallationIdFromLocation(String address) {
		try (CloseableHttpClient client = HttpClients.createDefault();
			CloseableHttpResponse response = client.execute(
				new HttpGet(StringUtils.removeEnd(address, "/") + "/rest/locations/id"))) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return IOUtils.toString(response.getEntity().getContent(), "UTF-8").replaceAll("\"", "");
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Detaches the remote database locations that are nodes of the cluster group: a node of the
	 * group is reached as a member of it, not as a location.
	 */
	public void removeObsoleteClusterLocations(ClusterConfig clusterConfig) {
		Set<String> nodeIds = clusterConfig.getNodes().stream()
			.map(node -> fetchInstallationIdFromLocation(node.getHttpAddress()))
			.filter(Objects::nonNull)
			.collect(Collectors.toSet());
		locationManagement.getRepositoryLocations().stream()
			.filter(location -> !location.isLocal())
			.filter(location -> nodeIds.contains(fetchInstallationIdFromLocation(location.getLocation())))
			.forEach(location -> locationManagement.removeLocation(location.getLocation()));
	}
}
