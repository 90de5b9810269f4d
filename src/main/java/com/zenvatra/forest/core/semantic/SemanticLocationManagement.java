/*
 * Keeps a registry of attached semantic locations in a Guava cache, keyed by the location string
 * with one trailing slash removed, and creates each kind of location on demand. Each add method
 * validates its input, normalizes the key, returns any entry already stored under that key, and
 * otherwise builds, stores and returns a new one; the empty key holds the system location. Every
 * lookup first calls lastRunSemanticStateHelper with the current request, so that setup runs
 * before the cache is read. init registers this bean with TokenManager as the credential provider
 * and must run before setLLMProcessor or any GDB add, because both use the update processor it
 * creates. An inner resolver matches outgoing HTTP request URLs against the cached keys to attach
 * the matching location's credentials.
 */
package com.zenvatra.forest.core.semantic;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zenvatra.forest.security.persistence.AccountsService;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.location.OntopicSemanticRepositoryLocation;
import com.zenvatra.forest.core.semantic.location.SPARQLEndpointLocation;
import com.zenvatra.forest.core.semantic.location.SemanticLocationAuth;
import com.zenvatra.forest.core.semantic.location.SemanticUpdateProcessor;
import com.zenvatra.forest.core.semantic.repository.SemanticRepositoryFactory;
import com.zenvatra.forest.core.semantic.rpc.GraphDBRpcServer;
import com.zenvatra.forest.core.util.BeanServerRecoveryListener;
import com.zenvatra.forest.core.util.RequestUtils;
import com.zenvatra.forest.core.util.ResourceUtils;
import com.zenvatra.graphdb.FederatedServiceAuthenticationResolver;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.security.AuthType;
import com.zenvatra.graphdb.security.LocationAuth;
import com.zenvatra.graphdb.security.LocationAuthProvider;
import com.zenvatra.graphdb.security.TokenManager;
import com.zenvatra.raft.config.ClusterConfigService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manages the attached semantic locations, keyed by location URL.
 * <p>
 * Note: See also {@link SemanticDataManagement}.
 */
@Named
public class SemanticLocationManagement implements LocationAuthProvider {

	/**
	 * Messages thrown by validateInputParameters; for the ONTOPIC type the client ID and secret
	 * messages replace the username and password ones.
	 */
	public static final String ERROR_USERNAME_REQUIRED = "Username is required to access the remote SPARQL endpoint.";
	public static final String ERROR_PASSWORD_REQUIRED = "Password is required to access the remote SPARQL endpoint.";
	public static final String ERROR_CLIENT_ID_REQUIRED = "Client ID could not be empty for remote Ontopic instance.";
	public static final String ERROR_SECRET_REQUIRED = "Secret could not be empty for remote Ontopic instance.";

	@Autowired
	private LastRunSemanticStateHelper lastRunSemanticStateHelper;

	@Autowired
	private SemanticDataManagement dataManagement;

	@Autowired
	private GraphDBRpcServer rpcServer;

	@Autowired
	private SemanticRepositoryFactory repositoryFactory;

	/**
	 * Optional bean, so it may be null; it is passed unchanged into every SemanticLocation built
	 * here.
	 */
	@Autowired(required = false)
	private GraphDBRepositoryAccessChecker repositoryAccessChecker;

	@Autowired
	private ResourceUtils resourceUtils;

	@Autowired
	private BeanFactory beanFactory;

	/**
	 * Built without size or expiry limits, so entries stay until removeLocation or invalidateCache
	 * drops them; it serves as a concurrent map.
	 */
	private final Cache<String, SemanticLocationAuth> locationToSemanticLocation = CacheBuilder.newBuilder().build();
	/**
	 * Null until init runs.
	 */
	private SemanticUpdateProcessor semanticUpdateProcessor;
	/**
	 * Volatile so that a service set on one thread is seen by readers on other threads.
	 */
	private volatile AccountsService accountsService;

	@PostConstruct
	public void init() {
		// From here on, TokenManager gets location credentials through getAuthForLocation.
		TokenManager.getInstance().setLocationAuthProvider(this);
		semanticUpdateProcessor = new SemanticUpdateProcessor(this, dataManagement);
	}

	/**
	 * One random id per bean instance, handed to every SemanticLocation created here, including
	 * the system location.
	 */
	private final String uniqueLocationId = UUID.randomUUID().toString();
	/**
	 * A single resolver instance shared by all SemanticLocation objects created here.
	 */
	private final LocationFederatedServiceAuthenticationResolver serviceAuthenticationResolver =
			new LocationFederatedServiceAuthenticationResolver();

	public String getUniqueLocationId() {
		return uniqueLocationId;
	}

	public void setAccountsService(AccountsService accountsService) {
		this.accountsService = accountsService;
	}

	public AccountsService getAccountsService() {
		return accountsService;
	}

	/**
	 * Delegates to the processor created in init, so init must have run first.
	 */
	public void setLLMProcessor(LLMUpdateProcessor llmUpdateProcessor) {
		semanticUpdateProcessor.setLlmUpdateProcessor(llmUpdateProcessor);
	}

	public SemanticLocationAuth addLocation(String location, AuthType authType, LocationType locationType,
	                                        @Nullable final String username, @Nullable final String password,
	                                        @Nullable String defaultRepository,
	                                        boolean isEncryptedPassword) throws URISyntaxException {
		// A null type is treated as GDB, so the final throw is reached only for a non-null type
		// outside the three handled ones. Only the GDB path uses authType and defaultRepository.
		if (LocationType.GDB.equals(locationType) || locationType == null) {
			return addRepositoryLocation(location, authType, username, password, defaultRepository,
					isEncryptedPassword);
		} else if (LocationType.ONTOPIC.equals(locationType)) {
			return addOntopicLocation(location, username, password, isEncryptedPassword);
		} else if (LocationType.SPARQL.equals(locationType)) {
			return addSPARQLLocation(location, username, password, isEncryptedPassword);
		}
		throw new UnsupportedOperationException(String.format("Unknown location type %s", locationType.name()));
	}

	public OntopicSemanticRepositoryLocation addOntopicLocation(String location, @Nullable final String username,
	                                                            @Nullable final String password,
	                                                            boolean isEncryptedPassword) {
		// Validation checks the raw string before its trailing slash is removed.
		validateInputParameters(location, username, password, LocationType.ONTOPIC);
		location = removeEndingSlash(location);
		OntopicSemanticRepositoryLocation existingLocation =
				(OntopicSemanticRepositoryLocation) getExistingLocation(location);
		if (existingLocation != null) return existingLocation;

		OntopicSemanticRepositoryLocation ontopicSemanticRepositoryLocation =
				new OntopicSemanticRepositoryLocation(location, username, password, isEncryptedPassword);
		locationToSemanticLocation.put(location, ontopicSemanticRepositoryLocation);

		return ontopicSemanticRepositoryLocation;
	}

	public SPARQLEndpointLocation addSPARQLLocation(String location, @Nullable final String username,
	                                                @Nullable final String password, boolean isEncryptedPassword) {
		validateInputParameters(location, username, password, LocationType.SPARQL);
		location = removeEndingSlash(location);
		SPARQLEndpointLocation existingLocation = (SPARQLEndpointLocation) getExistingLocation(location);
		if (existingLocation != null) return existingLocation;

		SPARQLEndpointLocation sparqlEndpointLocation =
				new SPARQLEndpointLocation(location, username, password, isEncryptedPassword);
		locationToSemanticLocation.put(location, sparqlEndpointLocation);

		return sparqlEndpointLocation;
	}

	@Nonnull
	public SemanticLocation addRepositoryLocation(String location, AuthType authType,
	                                              @Nullable final String username, @Nullable final String password,
	                                              @Nullable String defaultRepository, boolean isEncryptedPassword)
			throws URISyntaxException, RepositoryException, GraphDBWorkbenchException {
		// Any non-empty value is checked and has its trailing slash removed; an empty string
		// passes through unchanged, which is the system location's key.
		location = validateLocationString(location);

		SemanticLocation existingLocation = (SemanticLocation) getExistingLocation(location);
		if (existingLocation != null) return existingLocation;

		SemanticLocation semanticLocation =
				new SemanticLocation(repositoryFactory, location, authType, LocationType.GDB, username, password,
						defaultRepository, getUniqueLocationId(), repositoryAccessChecker, rpcServer::getRpcServer,
						getClusterConfigService(), getServerRecoveryListener(), getServiceAuthenticationResolver(),
						semanticUpdateProcessor, isEncryptedPassword);

		// The limit comes from whichever of the two property names resourceUtils resolves.
		semanticLocation.setMaxConnections(
				(Integer) resourceUtils.getNewOrDeprecatedProperty("graphdb.workbench.maxConnections",
						"app.maxConnections"));

		// Stored under the normalized key, so lookups with or without a trailing slash find it.
		locationToSemanticLocation.put(location, semanticLocation);
		return semanticLocation;
	}

	@NotNull
	private String validateLocationString(String location) {
		// The empty string skips every check, leaving the system-location key intact.
		if (!location.isEmpty()) {
			File file = new File(location);
			if (!file.isAbsolute()) {
				try {
					new URL(location);
					if (!location.startsWith("http") && !location.startsWith("file:/")) {
						throw new IllegalArgumentException(
								location + " is not a valid location. We accept http(s) URLs");
					}
				} catch (MalformedURLException e) {
					throw new IllegalArgumentException(location + " is not a valid location. We accept http(s) URLs");
				}
			}
			location = removeEndingSlash(location);
		}
		return location;
	}

	@Nonnull
	public SemanticLocation getSystemLocation() throws URISyntaxException, RepositoryException,
			GraphDBWorkbenchException {
		// The system location is always stored under the empty key; it is created lazily on first
		// request and then reused.
		String location = "";
		SemanticLocationAuth existingLocation = getExistingLocation(location);
		if (existingLocation != null && existingLocation instanceof SemanticLocation) {
			return (SemanticLocation) existingLocation;
		}

		// Built with no authentication, no credentials, no default repository and an unencrypted
		// password flag.
		SemanticLocation semanticLocation =
				new SemanticLocation(repositoryFactory, location, AuthType.NONE, LocationType.GDB, null, null, null,
						getUniqueLocationId(), repositoryAccessChecker, rpcServer::getRpcServer,
						getClusterConfigService(), getServerRecoveryListener(), getServiceAuthenticationResolver(),
						semanticUpdateProcessor, false);
		locationToSemanticLocation.put(location, semanticLocation);
		return semanticLocation;
	}

	@NotNull
	private BeanServerRecoveryListener getServerRecoveryListener() {
		// Each location gets its own listener over the shared bean factory.
		return new BeanServerRecoveryListener(beanFactory);
	}

	@NotNull
	protected FederatedServiceAuthenticationResolver getServiceAuthenticationResolver() {
		return serviceAuthenticationResolver;
	}

	public void removeLocation(String location) throws RepositoryException {
		// The entry is looked up before it is invalidated, so it can still be reported and closed
		// afterwards.
		SemanticLocationAuth semanticLocationAuth = getExistingLocation(location);
		locationToSemanticLocation.invalidate(removeEndingSlash(location));
		if (semanticLocationAuth != null) {
			// Data management is told about the removal before the location is closed.
			dataManagement.locationRemoved(semanticLocationAuth);
			semanticLocationAuth.close();
		}
	}

	@Nonnull
	public List<String> getLocationURIs() {
		// A snapshot copy of the keys; its order is not defined.
		return new ArrayList<>(locationToSemanticLocation.asMap().keySet());
	}

	public Collection<SemanticLocationAuth> getLocations() {
		// A live view of the cache map, so later adds and removals show up in it.
		return locationToSemanticLocation.asMap().values();
	}

	public Collection<SemanticLocation> getRepositoryLocations() {
		// Returns a new list holding only the entries that are SemanticLocation instances.
		return locationToSemanticLocation.asMap().values().stream()
				.filter(l -> l instanceof SemanticLocation)
				.map(l -> (SemanticLocation) l)
				.collect(Collectors.toList());
	}

	@Nullable
	public SemanticLocationAuth getExistingLocation(String selectLocation) {
		// Runs on every lookup, so any first-run setup for the current request is done before the
		// cache is read.
		lastRunSemanticStateHelper.initLocationAndRepositoryOnce(RequestUtils.getRequest());
		selectLocation = removeEndingSlash(selectLocation);
		// Returns null when nothing is attached under the key; it never creates an entry.
		return locationToSemanticLocation.getIfPresent(selectLocation);
	}

	@Nonnull
	public SemanticLocationAuth getExistingLocationOrThrow(String selectLocation) {
		SemanticLocationAuth semanticLocation = getExistingLocation(selectLocation);
		if (semanticLocation == null) {
			// The message shows the string as passed in, before slash removal.
			throw new IllegalStateException("Location " + selectLocation + " is not attached.");
		}
		return semanticLocation;
	}

	private String removeEndingSlash(String selectLocation) {
		if (selectLocation.endsWith("/")) {
			selectLocation = selectLocation.substring(0, selectLocation.length() - 1);
		}
		return selectLocation;
	}

	@Override
	public LocationAuth getAuthForLocation(String selectLocation) {
		SemanticLocationAuth existingLocation = getExistingLocation(selectLocation);
		if (existingLocation != null) {
			return new LocationAuth(existingLocation.getUsername(), existingLocation.getPassword(),
					existingLocation.getAuthType());
		}
		return null;
	}

	public ClusterConfigService getClusterConfigService() {
		// Returns the default cluster config service on each call; every new SemanticLocation
		// receives it.
		return ClusterConfigService.defaultService();
	}

	@VisibleForTesting
	public void invalidateCache() {
		// Unlike removeLocation, this drops all entries without reporting them to data management
		// or closing them.
		locationToSemanticLocation.invalidateAll();
	}

	/**
	 * Inner class, so it reads the enclosing bean's cache and state helper directly.
	 */
	private class LocationFederatedServiceAuthenticationResolver implements FederatedServiceAuthenticationResolver {

		private final String repositoriesPath = "/repositories/";
		/**
		 * 14, the length of "/repositories/", used to skip past that segment.
		 */
		private final int repositoriesPathLength = repositoriesPath.length();

		@Override
		public void authorizeRequest(HttpRequest httpRequest,
		                             HttpContext httpContext)
				throws HttpException, IOException {
			// A URL is found only for HttpRequestWrapper instances; any other request gets no
			// credentials.
			String url = getRequestUrl(httpRequest);
			if (url != null) {
				SemanticLocationAuth location = getLocationFromUrl(url);
				if (location != null) {
					if (location instanceof SemanticLocation repositoryLocation) {
						// Credentials are only attached when the current user may read the target repository
						String repositoryId = getRepositoryId(url);
						if (repositoryLocation.getRepositoryAccessChecker()
								.hasAccess(getRepositoryIdForAccessCheck(repositoryLocation, repositoryId),
										GraphDBRepositoryAccessChecker.AccessType.READ_REPO)) {
							repositoryLocation.getRequestAuthenticator().process(httpRequest, httpContext);
						}
					} else {
						// Locations of other kinds get their authenticator applied without a
						// repository access check.
						location.getRequestAuthenticator().process(httpRequest, httpContext);
					}
				}
			}
		}

		@Override
		public boolean isOntopicLocation(String requestUrl) {
			// Strips the query first so the prefix match sees only the path; authorizeRequest gets
			// the same stripping through getRequestUrl.
			SemanticLocationAuth location = getLocationFromUrl(removeRequestParams(requestUrl));
			if (location != null) {
				return location.getLocationType() == LocationType.ONTOPIC;
			}
			return false;
		}

		private String getRequestUrl(HttpRequest httpRequest) {
			String url = null;
			if (httpRequest instanceof HttpRequestWrapper) {
				// Reads the URI from the original request line, not from the wrapper, and then
				// drops its query string.
				url = ((HttpRequestWrapper) httpRequest).getOriginal().getRequestLine().getUri();
				url = removeRequestParams(url);
			}
			return url;
		}

		private String removeRequestParams(String url) {
			int indexOfQuery = url.indexOf('?');
			if (indexOfQuery > 0) {
				url = url.substring(0, indexOfQuery);
			}
			return url;
		}

		@Nullable
		private SemanticLocationAuth getLocationFromUrl(String requestUrl) throws RepositoryException {
			// Performs the same one-time request setup as getExistingLocation before it scans the
			// cache.
			lastRunSemanticStateHelper.initLocationAndRepositoryOnce(RequestUtils.getRequest());
			for (Map.Entry<String, SemanticLocationAuth> entry : locationToSemanticLocation.asMap().entrySet()) {
				String location = entry.getKey();
				SemanticLocationAuth semanticLocation = entry.getValue();
				// Prefix match on whole path segments, so "http://host:72" does not match
				// "http://host:7200/...". The empty key (the system location) and local
				// locations are skipped, so their credentials are never added to outgoing
				// requests. The first matching entry wins, and the cache map has no defined
				// iteration order.
				if (!location.isEmpty() && (requestUrl.equals(location) || requestUrl.startsWith(StringUtils.appendIfMissing(location, "/")))
						&& !semanticLocation.isLocal()) {
					return semanticLocation;
				}
			}
			return null;
		}

		private String getRepositoryId(String url) {
			String repositoryId = null;
			int index = url.indexOf(repositoriesPath);
			if (index > 0) {
				repositoryId = url.substring(index + repositoriesPathLength);
				index = repositoryId.indexOf('/');
				if (index > 0) {
					repositoryId = repositoryId.substring(0, index);
				}
			}

			return repositoryId;
		}

		private String getRepositoryIdForAccessCheck(SemanticLocation location, @Nullable String repositoryId) {
			// Appends the location string after "@", matching the access checker's id format.
			return repositoryId + "@" + location.getLocation();
		}
	}

	private void validateInputParameters(String location, @Nullable String username, @Nullable String password,
	                                     LocationType locationType) {
		// Only a prefix check, which admits both http and https; unlike validateLocationString,
		// this does no URL parsing and accepts no file paths.
		if (!location.startsWith("http")) {
			throw new IllegalArgumentException(
					location + " is not a valid " + locationType + " location. We accept http(s) URLs");
		}
		// StringUtils.isEmpty rejects null and "", but a whitespace-only username or password
		// passes.
		if (StringUtils.isEmpty(username)) {
			throw new IllegalArgumentException(
					locationType == LocationType.ONTOPIC ? ERROR_CLIENT_ID_REQUIRED : ERROR_USERNAME_REQUIRED);
		}
		if (StringUtils.isEmpty(password)) {
			throw new IllegalArgumentException(
					locationType == LocationType.ONTOPIC ? ERROR_SECRET_REQUIRED : ERROR_PASSWORD_REQUIRED);
		}
	}
}
