/*
 * Represents one GraphDB data location, either local (a data directory served by a cluster-aware
 * or plain GraphDB repository manager inside this process) or remote (an HTTP endpoint reached
 * through an RDF4J remote repository manager). The constructor only decides local or remote and
 * builds the remote manager; local managers are built lazily by initializeAsNeeded, which also
 * builds the repository cache that getRepository reads. A read/write lock guards replacement of
 * the repository manager: cluster create/delete and initialization take the write lock, while
 * sesameManager and getReplicationCluster take the read lock. Repository create, edit, delete,
 * restart and key rotation first check that this node is not a secondary cluster node.
 */
package com.zenvatra.forest.core.semantic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.location.SemanticLocationAuth;
import com.zenvatra.forest.core.semantic.location.SemanticUpdateProcessor;
import com.zenvatra.forest.core.semantic.remote.CustomRemoteRepositoryManager;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.semantic.repository.SemanticRepositoryFactory;
import com.zenvatra.forest.core.util.BeanServerRecoveryListener;
import com.zenvatra.forest.core.util.RequestUtils;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.FederatedServiceAuthenticationResolver;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.GraphDBRepositoryManagerHolder;
import com.zenvatra.graphdb.ServerMaintenanceListener;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.RpcServer;
import com.zenvatra.graphdb.security.AuthType;
import com.zenvatra.raft.GraphDBReplicationCluster;
import com.zenvatra.raft.config.ClusterConfig;
import com.zenvatra.raft.config.ClusterConfigService;
import com.zenvatra.raft.config.DisabledClusterConfigService;
import com.zenvatra.raft.repository.ClusterRepositoryManager;
import com.zenvatra.raft.update.ExternalUpdateProcessor;
import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.entitypool.impl.TransactionalEntityPool;
import com.zenvatra.trree.entitypool.impl.storage.encryption.EncryptionConfiguration;
import com.zenvatra.trree.entitypool.impl.storage.encryption.EncryptionManifest;
import com.zenvatra.trree.entitypool.impl.storage.encryption.KeyProvider;
import com.zenvatra.trree.graphdb.GraphDBRepositoryFactory;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryConfig;
import com.zenvatra.trree.repository.RenameRepoService;
import com.zenvatra.trree.util.ErrorUtil;
import com.zenvatra.trree.util.HttpClientUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.TreeModel;
import org.eclipse.rdf4j.model.util.Configurations;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryConfigSchema;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.jetbrains.annotations.NotNull;
import org.jolokia.client.J4pClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable state is limited to the non-transient fields; the managers, cache, HTTP client and
 * data directory are transient and are not restored by deserialization.
 */
public class SemanticLocation extends SemanticLocationAuth implements Serializable {
	/**
	 * Response header checked by executeRequest; a remote answering "false" (any case) is rejected
	 * as having no active location.
	 */
	public static String HAS_ACTIVE_LOCATION_HEADER = "X-GraphDB-Has-Active";
	private static final long serialVersionUID = 3578139731700288201L;
	/**
	 * Accepts one or more ASCII letters, digits and the listed punctuation, anchored at both ends,
	 * so "repo_1" passes while "my repo" (space) or "" fail.
	 */
	private static final String REPO_NAME_PATTERN = "^[a-zA-Z0-9-_]+$";
	private static final Logger LOG = LoggerFactory.getLogger(SemanticLocation.class);
	public static final String REST_LOCATIONS_PING_LOCATION = "/rest/locations/ping-location";
	/**
	 * Always the decorator built in the constructor, so every maintenance unlock also clears the
	 * repository cache.
	 */
	private final ServerMaintenanceListener serverRecoveryListener;
	private final FederatedServiceAuthenticationResolver serviceAuthenticationResolver;
	/**
	 * Not final because setUpdateProcessor can replace it; it is read only when
	 * createRepositoryManager builds a cluster manager.
	 */
	private ExternalUpdateProcessor updateProcessor;

	/**
	 * Maps a repository ID to its running restart thread; entries are removed by the thread itself
	 * when the restart ends.
	 */
	private final Map<String, Thread> restartingRepositoryThreads = new ConcurrentSkipListMap<>();
	/**
	 * Write lock is held while the manager is shut down and replaced; the lock is reentrant, so
	 * code holding the write lock can still call sesameManager, which takes the read lock.
	 */
	private final ReadWriteLock stateLock;
	@JsonIgnore
	private final transient SemanticRepositoryFactory repositoryFactory;

	/**
	 * Built by createRepositoriesCache on the first successful initializeAsNeeded and rebuilt
	 * after cluster changes; it is null until then, which the recovery decorator checks.
	 */
	private transient LoadingCache<String, SemanticRepository> repositories;

	/**
	 * The configured location, or the server data directory when the configured location is empty;
	 * used as-is for remote URLs and repository paths.
	 */
	private final transient String effectiveLocation;
	private int maxConnections;
	/**
	 * Set only for remote locations and nulled by close, which getJolokiaClient uses to detect a
	 * closed remote.
	 */
	private transient CloseableHttpClient httpClient;
	private final transient GraphDBRepositoryAccessChecker repositoryAccessChecker;
	private transient RenameRepoService renameRepoService;
	private transient RepositoryManager repositoryManager;
	private transient ClusterConfigService clusterConfigService;
	private final transient Supplier<RpcServer> rpcServerSupplier;
	/**
	 * Unique ID of the server's own system location; ensureLocationIsReachable compares the
	 * remote's ID with it to refuse a location that points back at this server.
	 */
	private transient String systemLocationId;
	/**
	 * Null for remote locations; for local ones it is the directory handed to the repository
	 * manager.
	 */
	private final transient File dataDir;
	private final transient boolean local;
	private String id;
	/**
	 * Volatile because isInitialized and shutdown read it without taking stateLock.
	 */
	private volatile boolean initialized;
	/**
	 * Message of the last failure seen by initializeAsNeeded, or null after a clean run.
	 */
	private String errorMsg;

	/**
	 * Test-only constructor for a local location over the given directory, with a random ID, no
	 * access checker, the default cluster config service and no-op authentication and update
	 * processing.
	 */
	@VisibleForTesting
	SemanticLocation(File dataDir, SemanticRepositoryFactory repositoryFactory) {
		// The location can't be left null, so the data directory is used
		super(dataDir.getAbsolutePath() + "/", AuthType.NONE, LocationType.GDB, null, null, null, false);
		// The directory is used both as the data directory and as the effective location.
		this.dataDir = dataDir;
		this.effectiveLocation = dataDir.getAbsolutePath();
		this.repositoryFactory = repositoryFactory;
		this.repositoryAccessChecker = null;
		this.clusterConfigService = ClusterConfigService.defaultService();
		// Supplier is only called when a cluster manager is built, so no RPC server exists until
		// then.
		this.rpcServerSupplier = () -> new RpcServer(new LinkedList<>(), "localhost", Config.getRPCPort());
		this.id = UUID.randomUUID().toString();
		this.local = true;
		this.stateLock = new ReentrantReadWriteLock();
		// Wrapped like in the main constructor so maintenance unlocks also clear the cache.
		this.serverRecoveryListener = new ServerRecoveryListenerDecorator(
			new BeanServerRecoveryListener(Collections.emptyList()));
		this.serviceAuthenticationResolver = FederatedServiceAuthenticationResolver.getNoOpInstance();
		this.updateProcessor = null;
	}

	/**
	 * The main constructor chooses local or remote from the location string; it throws when a
	 * remote URL is malformed or has no host, or when a "file:" URI cannot be parsed.
	 */
	public SemanticLocation(SemanticRepositoryFactory repositoryFactory, String location, AuthType authType,
		LocationType locationType,
		@Nullable String username, @Nullable String password, @Nullable String defaultRepository,
		String systemLocationId,
		@Nullable GraphDBRepositoryAccessChecker repositoryAccessChecker,
		Supplier<RpcServer> rpcServerSupplier, ClusterConfigService clusterConfigService,
		ServerMaintenanceListener serverRecoveryListener,
		FederatedServiceAuthenticationResolver serviceAuthenticationResolver,
		SemanticUpdateProcessor updateProcessor,
		boolean isEncryptedPassword) throws URISyntaxException, RepositoryException, GraphDBWorkbenchException {
		super(location, authType, locationType, username, password, defaultRepository, isEncryptedPassword);
		this.serverRecoveryListener = new ServerRecoveryListenerDecorator(serverRecoveryListener);
		this.serviceAuthenticationResolver = serviceAuthenticationResolver;
		this.updateProcessor = updateProcessor;
		// An empty location means the server's own data directory, which makes this a local
		// location.
		if (getLocation().isEmpty()) {
			effectiveLocation = Config.getDataDirectory();
		} else {
			effectiveLocation = getLocation();
		}

		// Any value starting with "http" (so also "https") is treated as remote; a remote manager
		// and HTTP client are created right away and clustering is switched off for it.
		if (effectiveLocation.startsWith("http")) {
			local = false;
			dataDir = null;
			repositoryManager = createRemoteManager();
			this.clusterConfigService = DisabledClusterConfigService.INSTANCE;
		} else {
			this.clusterConfigService = clusterConfigService;
			local = true;
			// A "file:/..." URI is converted through URI so escaped characters are decoded; any
			// other value is taken as a plain file path, for example "/opt/data".
			if (effectiveLocation.startsWith("file:/")) {
				dataDir = new File(new URI(effectiveLocation));
			} else {
				dataDir = new File(effectiveLocation);
			}
		}
		this.rpcServerSupplier = rpcServerSupplier;
		this.repositoryAccessChecker = repositoryAccessChecker;
		this.repositoryFactory = repositoryFactory;
		this.systemLocationId = systemLocationId;
		this.stateLock = new ReentrantReadWriteLock();
		// Shared rename service; tests replace it through setRenameRepoService.
		this.renameRepoService = RenameRepoService.getInstance();
	}

	/**
	 * @return the replication cluster of this location, or null if there is none
	 */
	@Nullable
	public GraphDBReplicationCluster getReplicationCluster() {
		// Read lock so the manager is not swapped by a concurrent cluster create/delete while it
		// is inspected.
		stateLock.readLock().lock();
		try {
			// A remote location, a plain local manager or a not yet initialized location (null
			// manager) all give null here.
			if (!(repositoryManager instanceof ClusterRepositoryManager clusterRepositoryManager)) {
				return null;
			}
			return clusterRepositoryManager.getReplicationCluster();
		} finally {
			stateLock.readLock().unlock();
		}
	}

	/**
	 * @return the replication cluster of this location or throws if non-existent
	 */
	@Nonnull
	public GraphDBReplicationCluster getReplicationClusterOrThrow() {
		// Convenience for callers that require a cluster; the read lock is taken and released
		// inside getReplicationCluster.
		GraphDBReplicationCluster replicationCluster = getReplicationCluster();
		if (replicationCluster == null) {
			throw new IllegalStateException("Cluster does not exist.");
		}
		return replicationCluster;
	}

	/**
	 * Holds the write lock for the whole switch: the current local manager is shut down, the
	 * cluster group is recorded, and initializeAsNeeded then builds a new manager, choosing its
	 * type from the cluster config service at that moment.
	 */
	public void createReplicationCluster(ClusterConfig clusterConfig) {
		stateLock.writeLock().lock();
		try {
			shutdown();
			try {
				getClusterConfigService().recordClusterGroup(clusterConfig);
			} finally {
				// Runs in finally so the location is initialized again even when recording the
				// cluster group throws.
				initializeAsNeeded();
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Only records the new cluster configuration; unlike create and delete, the repository manager
	 * is not restarted.
	 */
	public void updateReplicationCluster(ClusterConfig clusterConfig) {
		stateLock.writeLock().lock();
		try {
			getClusterConfigService().recordClusterGroup(clusterConfig);
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Shuts the location down, removes the recorded cluster group and re-initializes it,
	 * optionally deleting the raft directories of the old group.
	 */
	public void deleteReplicationCluster(boolean deleteRaftDirectories) {
		stateLock.writeLock().lock();
		try {
			// The group is captured before shutdown so its raft directories can still be deleted
			// after the cluster record is removed.
			ClusterGroup clusterGroup = null;
			GraphDBReplicationCluster replicationCluster = getReplicationCluster();
			if (replicationCluster != null) {
				clusterGroup = replicationCluster.getClusterGroup();
			}
			shutdown();
			try {
				getClusterConfigService().removeClusterGroup();
				// Directories are deleted only when asked and only if a cluster existed; a
				// location without a cluster just has its record removed.
				if (deleteRaftDirectories && clusterGroup != null) {
					clusterGroup.deleteRaftDirectories();
				}
			} finally {
				// Re-initialization happens even if removal fails, so the location is not left
				// shut down.
				initializeAsNeeded();
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Check that the current location is reachable. This method does not say if the location is able to initialize
	 * though
	 * 
	 * @throws GraphDBWorkbenchException
	 */
	public void ensureLocationIsReachable() throws GraphDBWorkbenchException {
		// Local locations pass without any request; for remote ones the remote's location ID is
		// fetched with the short ping client.
		try {
			if (!isLocal()) {
				try (CloseableHttpClient httpClient = createHttpClientForRemoteLocation(true)) {
					String url = getLocation();
					if (!url.endsWith("/")) {
						url += "/";
					}

					HttpGet getIdMethod = new HttpGet(new URI(url + "rest/locations/id"));
					try (CloseableHttpResponse locationResponse = executeRequest(httpClient, getIdMethod)) {
						// The ID comes back as a JSON string, so the quotes are stripped before
						// comparing.
						String locationUniqueId = IOUtils.toString(locationResponse.getEntity().getContent())
							.replaceAll("\"", "");
						// A remote whose ID equals this server's system location ID is this same
						// server, so using it would make the location refer to itself.
						if (systemLocationId.equals(locationUniqueId)) {
							throw new GraphDBWorkbenchException("Recursive location detected");
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the recursion and status errors thrown above, is rewrapped
			// here so the message starts with "Cannot connect to location".
			throw new GraphDBWorkbenchException("Cannot connect to location " + e.getMessage(), e);
		}
	}

	/**
	 * Ping current location to check if {@code nodeSemanticLocation} is part of the cluster, or if this location is
	 * part of cluster.
	 * 
	 * @param nodeSemanticLocation Location URL to cluster node
	 * @param sendURL Whether we should check if {@code nodeSemanticLocation} is part of the cluster, or if this
	 * location is part of cluster.
	 * 
	 * @return ping result
	 */
	public LocationPingResult pingLocationWithSigningHttpClient(String nodeSemanticLocation, boolean sendURL) {
		// A local node calls the other node's ping endpoint directly with the shared-secret
		// signing client; a remote location is asked to run the ping itself towards the given
		// node, with this location's credentials.
		try {
			if (isLocal()) {
				try (CloseableHttpClient httpClient = createSigningHttpClientWithShortTimeout()) {
					URIBuilder builder = new URIBuilder(nodeSemanticLocation + REST_LOCATIONS_PING_LOCATION);

					// When sendURL is set, this node sends its own external URL so the other side
					// can ping back; the result is then the forward direction.
					if (sendURL) {
						builder.setParameter("url", getCanonicalExternalUrl());
					}

					HttpGet get = new HttpGet(builder.build());
					try (CloseableHttpResponse locationResponse = httpClient.execute(get)) {
						// Passing !sendURL marks the result as the reverse direction when no URL
						// was sent, so error messages are suffixed with " (reverse direction)".
						return pingResultFromResponse(!sendURL, locationResponse,
							"Authentication signature mismatch, check shared secret");
					}
				}
			} else {
				try (CloseableHttpClient httpClient = createHttpClientForRemoteLocation(true)) {
					// The remote's ping endpoint is called with the target node and sendURL=true,
					// so the remote pings the node and passes its own URL.
					URIBuilder builder = new URIBuilder(getCanonicalExternalUrl() + REST_LOCATIONS_PING_LOCATION);

					builder.setParameter("url", nodeSemanticLocation);
					builder.setParameter("sendURL", "true");

					HttpGet get = new HttpGet(builder.build());
					try (CloseableHttpResponse locationResponse = httpClient.execute(get)) {
						return pingResultFromResponse(false, locationResponse,
							"Authentication failed, check remote location credentials");
					}
				}
			}
		} catch (Exception e) {
			// Connection failures do not propagate; they become an expectation-failed result so
			// callers always receive a result object.
			LOG.warn("Cannot connect to remote location to verify connectivity", e);

			return new LocationPingResult(HttpStatus.SC_EXPECTATION_FAILED,
				appendReverseMessage(!sendURL, ErrorUtil.getSaneExtraMessage(e)));
		}
	}

	private LocationPingResult pingResultFromResponse(boolean isReverse, HttpResponse locationResponse,
		String authenticationFailureMessage) throws IOException {
		// Every non-200 status is reported as 417 with a message, so callers only need to tell 200
		// from 417.
		int status = locationResponse.getStatusLine().getStatusCode();

		String message;

		if (status == HttpStatus.SC_OK) {
			message = "";
		} else if (status == HttpStatus.SC_UNAUTHORIZED) {
			message = authenticationFailureMessage;
			status = HttpStatus.SC_EXPECTATION_FAILED;
		} else if (status == HttpStatus.SC_EXPECTATION_FAILED) {
			// A 417 from the other side already carries its own explanation in the body, which is
			// passed on as UTF-8 text.
			message = IOUtils.toString(locationResponse.getEntity().getContent(), StandardCharsets.UTF_8);
			status = HttpStatus.SC_EXPECTATION_FAILED;
		} else {
			// For example a 503 becomes status 417 with "Generic error (HTTP status 503)".
			message = "Generic error (HTTP status " + status + ")";
			status = HttpStatus.SC_EXPECTATION_FAILED;
		}

		return new LocationPingResult(status, appendReverseMessage(isReverse, message));
	}

	private String appendReverseMessage(boolean isReverse, String message) {
		// An empty message means success, so nothing is appended then; for example "Generic error
		// (HTTP status 500)" becomes "Generic error (HTTP status 500) (reverse direction)" only
		// when isReverse is true.
		if (isReverse && !message.isEmpty()) {
			message += " (reverse direction)";
		}
		return message;
	}

	@VisibleForTesting
	public CloseableHttpClient createHttpClientForRemoteLocation(boolean forPing) {
		// Ping clients get a 4000 timeout for both values and a single connection; other clients
		// get -1 timeouts and maxConnections as both pool limits.
		HttpClientBuilder builder = HttpClientUtil.createHttpClientBuilder(
			forPing ? 4000 : -1,
			forPing ? 4000 : -1,
			forPing ? 1 : maxConnections,
			forPing ? 1 : maxConnections);
		// Refreshes the authenticator from the current credentials before the client is built.
		updateRequestAuthenticator();
		// The interceptor reads the requestAuthenticator field on every request, so a later
		// updateRequestAuthenticator also affects clients already built.
		builder.addInterceptorLast((org.apache.http.HttpRequestInterceptor) (httpRequest, httpContext) -> {
			requestAuthenticator.process(httpRequest, httpContext);
		});
		return builder.build();
	}

	@VisibleForTesting
	public CloseableHttpClient createSigningHttpClientWithShortTimeout() {
		// Separate method so tests can substitute the signing client used by local pings.
		return HttpClientUtil.createClusterSigningHttpClientWithShortTimeout();
	}

	/**
	 * Validates the URL before building anything: a malformed URL gives "Invalid URL", one without
	 * a host gives the hostname error.
	 */
	private RemoteRepositoryManager createRemoteManager() throws GraphDBWorkbenchException {
		try {
			URL url = new URL(getLocation());
			if (StringUtils.isBlank(url.getHost())) {
				throw new GraphDBWorkbenchException("Remote location URL must have a hostname");
			}
		} catch (MalformedURLException e) {
			throw new GraphDBWorkbenchException("Invalid URL", e);
		}

		// The client is kept in the field so close can release it and getJolokiaClient can reuse
		// it.
		httpClient = createHttpClientForRemoteLocation(false);

		return new CustomRemoteRepositoryManager(getLocation(), httpClient);
	}

	@Nonnull
	public SemanticRepository getRepository(String repositoryID) {
		SemanticRepository repository = repositories.getUnchecked(repositoryID);
		try {
			// A repository deleted outside this cache, for example by another node, is detected
			// here; its cached instance is shut down and evicted before the error is thrown.
			if (!repositoryManager.hasRepositoryConfig(repositoryID)) {
				LOG.debug("Repository '{}' was deleted, removing it from the cache and throwing and exception",
					repositoryID);
				repository.shutdown();
				repositories.invalidate(repositoryID);
				throw new IllegalArgumentException("Repository '" + repositoryID + "' doesn't exist");
			}
			return repository;
		} catch (RepositoryException | RepositoryConfigException e) {
			// Manager failures are reported as an IllegalArgumentException naming the repository.
			throw new IllegalArgumentException("Couldn't get repository configuration for " + repositoryID, e);
		}
	}

	@Nonnull
	public RepositoryManager sesameManager() {
		// Waits while a cluster create/delete or initialization holds the write lock, so callers
		// get the manager after the swap.
		stateLock.readLock().lock();
		try {
			return repositoryManager;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	private boolean isGraphDBRepository(RepositoryManager repositoryManager, String repositoryId) {
		RepositoryConfig repositoryConfig = repositoryManager.getRepositoryConfig(repositoryId);
		// Only the "graphdb:SailRepository" type counts; the config must exist, since
		// getRepositoryImplConfig is called on it directly.
		return repositoryConfig.getRepositoryImplConfig().getType().equals("graphdb:SailRepository");
	}

	/**
	 * Parses the Turtle config and creates the repository, so the validation of both
	 * getRepositoryConfig and createRepository applies.
	 */
	public String createRepository(ByteArrayInputStream config)
		throws RDFParseException, IOException, RDFHandlerException, RepositoryConfigException,
		RepositoryException, GraphDBWorkbenchException {

		RepositoryConfig repositoryConfig = getRepositoryConfig(config);
		return createRepository(repositoryConfig);
	}

	/**
	 * Reads a Turtle repository configuration into a model, using the given base IRI for relative
	 * IRIs, and builds a RepositoryConfig from the validated repository node.
	 */
	public RepositoryConfig getRepositoryConfig(ByteArrayInputStream config) throws IOException {
		Model graph = new TreeModel();
		RDFParser rdfParser = Rio.createParser(RDFFormat.TURTLE);
		rdfParser.setRDFHandler(new StatementCollector(graph));
		rdfParser.parse(config, "tag:rdf4j.org,2023:config/");
		return RepositoryConfig.create(graph, getAndValidateRepositoryNode(graph));
	}

	/**
	 * Finds the repository node in the configuration, checks that it has an ID, an implementation and a type, and
	 * validates the repository ID against the naming requirements.
	 */
	private Resource getAndValidateRepositoryNode(Model graph) {
		// Both the current and the older configuration vocabularies are accepted for each lookup
		// in this method.
		final Resource repositoryNode = Configurations.getSubjectByType(graph, CONFIG.Rep.Repository,
			RepositoryConfigSchema.REPOSITORY)
			.orElseThrow(() ->
				new RepositoryConfigException("Repository node is not defined correctly."));

		final Literal repositoryID = Configurations.getLiteralValue(graph, repositoryNode,
			CONFIG.Rep.id, RepositoryConfigSchema.REPOSITORYID)
			.orElseThrow(() ->
				new RepositoryConfigException("No repositoryID found in configuration file."));

		// The ID is checked before the implementation, so a config with a bad ID and no
		// implementation reports the bad ID.
		if (!isRepoIDValid(repositoryID.stringValue())) {
			throw new RepositoryConfigException("Invalid repository ID " + repositoryID.stringValue());
		}

		final Resource repoImpl = Configurations.getResourceValue(graph, repositoryNode, CONFIG.Rep.impl,
			RepositoryConfigSchema.REPOSITORYIMPL)
			.orElseThrow(() -> new RepositoryConfigException("No repositoryImpl found in configuration file."));
		// Only presence of the type is required here; its value is checked when the repository is
		// created or validated.
		Configurations.getValue(graph, repoImpl, CONFIG.Rep.type, RepositoryConfigSchema.REPOSITORYTYPE)
			.orElseThrow(() ->
				new RepositoryConfigException("No repositoryType found in configuration file."));

		return repositoryNode;
	}

	/**
	 * Applying the DB requirements for name consistency
	 *
	 * @param repositoryID The repository identifier.
	 * @return true iff the name satisfy the database naming requirements.
	 */
	public boolean isRepoIDValid(String repositoryID) {
		// Uses String.matches, so the whole ID must match; a null ID throws NullPointerException.
		return repositoryID.matches(REPO_NAME_PATTERN);
	}

	public RepositoryConfig getRepositoryConfiguration(String repositoryID)
		throws RepositoryException, RepositoryConfigException {
		return sesameManager().getRepositoryConfig(repositoryID);
	}

	/**
	 * Validates the new config by initializing a temporary repository first, then stores it and
	 * renames when newRepoID differs; on a RepositoryException the previous config is written
	 * back.
	 */
	public void editRepositoryConfiguration(RepositoryConfig config, String newRepoID)
		throws RepositoryException, RepositoryConfigException, IOException {
		RepositoryManager repositoryManager = sesameManager();
		// The old config is read before anything changes so it can be restored on failure.
		RepositoryConfig oldConfiguration = repositoryManager.getRepositoryConfig(config.getID());
		validateRepositoryInitializationOrThrow(config);
		try {
			editRepositoryConfigurationInternal(config, repositoryManager);
			changeRepositoryName(config, repositoryManager, newRepoID);
		} catch (RepositoryException e) {
			editRepositoryConfigurationInternal(oldConfiguration, repositoryManager);
			// the previous configuration is restored, the failure is still reported
			throw e;
		}

	}

	/**
	 * Stores a configuration after the secondary-node check; the cached instance is evicted first
	 * so the next getRepository builds one from the new config.
	 */
	private void editRepositoryConfigurationInternal(RepositoryConfig config, RepositoryManager repositoryManager)
		throws RepositoryException, RepositoryConfigException, IOException {
		validateClusterLeader(ClusterOperation.EDIT);

		repositories.invalidate(config.getID());
		repositoryManager.addRepositoryConfig(config);
	}

	/**
	 * Renames only when newRepoID differs from the config ID, updating the cluster manager as well
	 * when clustering is on.
	 */
	private void changeRepositoryName(RepositoryConfig config, RepositoryManager repositoryManager, String newRepoID)
		throws RepositoryException {
		try {
			if (!config.getID().equals(newRepoID)) {
				renameRepoService.updateRepoId(config.getID(), newRepoID, repositoryManager);

				if (repositoryManager instanceof ClusterRepositoryManager) {
					((ClusterRepositoryManager) repositoryManager).changeRepositoryID(config.getID(), newRepoID);
				}
			}
		} catch (RepositoryException | RepositoryConfigException e) {
			// On failure the partly created repository under the new ID is removed, and the error
			// is rethrown as RepositoryException so editRepositoryConfiguration restores the old
			// config.
			repositoryManager.removeRepository(newRepoID);
			throw new RepositoryException(e);
		}
	}

	/**
	 * Refuses the creation on secondary cluster nodes, checks the ID for duplicates, validates by
	 * a temporary initialization and then stores the config; the stored ID is returned.
	 */
	public String createRepository(final RepositoryConfig config)
		throws RepositoryConfigException, RepositoryException, GraphDBWorkbenchException, IOException {
		validateClusterLeader(ClusterOperation.CREATE);

		RepositoryManager repositoryManager = sesameManager();
		// The duplicate check ignores case, so "Repo1" is refused when "repo1" exists.
		if (repositoryManager.getRepositoryIDs().stream().anyMatch(
			s -> s.equalsIgnoreCase(config.getID()))) {
			throw new GraphDBWorkbenchException("Repository " + config.getID() + " already exists.");
		}

		validateRepositoryInitializationOrThrow(config);
		repositoryManager.addRepositoryConfig(config);
		return config.getID();
	}

	public boolean containsRepository(String repositoryID) {
		try {
			// Manager errors become IllegalStateException, with a different message for connection
			// and configuration failures.
			return sesameManager().hasRepositoryConfig(repositoryID);
		} catch (RepositoryException e) {
			throw new IllegalStateException(
				"Couldn't connect to the SYSTEM repository while getting info for " + repositoryID, e);
		} catch (RepositoryConfigException e) {
			throw new IllegalStateException(
				"There was a configuration error for " + repositoryID, e);
		}
	}

	@Override
	public String getLabel() {
		// System locations are labelled plainly; other local ones show their path and remote ones
		// their URL.
		if (isSystem()) {
			return "Local";
		} else if (isLocal()) {
			return "Local legacy (" + getLocation() + ")";
		} else {
			return "Remote (" + getLocation() + ")";
		}
	}

	public GraphDBRepositoryAccessChecker getRepositoryAccessChecker() {
		return repositoryAccessChecker;
	}

	@Override
	public boolean isLocal() {
		return local;
	}

	public Set<String> getRepositoryIDs() throws RepositoryException {
		return sesameManager().getRepositoryIDs();
	}

	public String getRepositoryLocation(final String repositoryID) {
		return effectiveLocation + (effectiveLocation.endsWith("/") ? "" : "/") + "repositories/" + repositoryID;
	}

	public String getRepositoryLocation(SemanticRepository repository) {
		return getRepositoryLocation(repository.getRepositoryID());
	}

	public Set<String> getCurrentLocationRepositoryIds() throws GraphDBWorkbenchException {
		// Initializes the location if needed just for this call, and shuts it down again only when
		// this call did the initialization.
		return new WithManagerInitalization<Set<String>>() {

			@Override
			protected Set<String> doWithManager(RepositoryManager manager) throws Exception {
				return manager.getRepositoryIDs();
			}

		}.run();

	}

	/**
	 * @param repositoryId the id of the repo
	 * @return full Location path to repo
	 */
	public String getCanonicalExternalRepositoryUrl(String repositoryId) {
		// Appends "/repositories/" with no slash check, so the base is expected to have no
		// trailing slash.
		return getCanonicalExternalUrl() + "/repositories/" + repositoryId;
	}

	public String getWorkbenchExternalRepositoryURL(String repositoryId) {
		return getWorkbenchExternalURL() + "/repositories/" + repositoryId;
	}

	public String getWorkbenchExternalURL() {
		// Local URLs are built from the current HTTP request (Referer, scheme, host and port), so
		// this needs a request in progress; remote locations return the configured URL.
		if (isLocal()) {
			HttpServletRequest request = RequestUtils.getRequest();
			return Config.getInternalUrl(request.getHeader("Referer"), request.getScheme(), request.getServerName(),
				request.getServerPort());
		} else {
			return effectiveLocation;
		}
	}

	public String getCanonicalExternalUrl() {
		if (isLocal()) {
			// Same request-based derivation as getWorkbenchExternalURL but through
			// Config.getExternalUrl.
			HttpServletRequest request = RequestUtils.getRequest();
			return Config.getExternalUrl(request.getHeader("Referer"), request.getScheme(), request.getServerName(),
				request.getServerPort());
		} else {
			return effectiveLocation;
		}
	}

	/**
	 * Removes repository from the current location and from the local cache, if any.
	 *
	 * @param repositoryID the repository ID to delete
	 * @return true if the repository was removed
	 * @throws RepositoryConfigException
	 * @throws RepositoryException
	 */
	public boolean removeRepository(String repositoryID) throws RepositoryConfigException, RepositoryException {
		// Secondary cluster nodes cannot delete repositories.
		validateClusterLeader(ClusterOperation.DELETE);

		// Remove the repository from the cache first so it will be properly closed before being removed
		SemanticRepository repo = repositories.getIfPresent(repositoryID);
		if (repo != null) {
			repo.shutdown();
		}
		repositories.invalidate(repositoryID);
		// Goes to the manager even if nothing was cached; a successful removal of the default
		// repository also clears the default.
		boolean success = repositoryManager.removeRepository(repositoryID);
		if (success && repositoryID.equals(getDefaultRepository())) {
			setDefaultRepository(null);
		}
		return success;
	}

	public void performDEKRotation(String repositoryID)
		throws RepositoryConfigException, RepositoryException, GraphDBWorkbenchException {
		validateClusterLeader(ClusterOperation.EDIT);
		validateClusterQuorum();
		rotateDEK(repositoryID);
		// Only cluster managers propagate the rotation; a standalone location rotates once.
		if (sesameManager() instanceof ClusterRepositoryManager clusterRepositoryManager) {
			clusterRepositoryManager.propagateDEKRotation(repositoryID);
		}
	}

	public void rotateDEK(String repositoryID) {
		// The cast assumes a local GraphDB manager; a remote location's manager would fail with
		// ClassCastException.
		GraphDBRepositoryManager graphDBRepositoryManager = (GraphDBRepositoryManager) sesameManager();
		if (!isGraphDBRepository(graphDBRepositoryManager, repositoryID)) {
			throw new RepositoryException(
				"Failed to rotate DEK for the repository " + repositoryID + " because is not a GraphDB repository.");
		}
		OwlimSchemaRepository repository =
			((MonitorRepository) graphDBRepositoryManager.getRepository(repositoryID)).getOwlimSail();
		// The rotation runs under the repository's maintenance lock so no other maintenance
		// operation can run at the same time.
		graphDBRepositoryManager.executeUnderMaintenanceLock(repositoryID, () -> {
			// Rotate only when no connections are active and the storage could be frozen
			if (repository.hasActiveConnections() || !repository.tryFreezeStorage(0)) {
				throw new RepositoryException("Failed to rotate DEK for the repository " +
					repositoryID + " . Another operation is in progress.");
			}
			try {
				LOG.info("Starting DEK rotation for repository: {}", repositoryID);
				TransactionalEntityPool entities = (TransactionalEntityPool) repository.getEntities();
				// Get entity pool details to rotate the DEK
				long lastId = entities.size();
				String repoDir = repository.getDataDir().getAbsolutePath();

				EncryptionManifest manifest = new EncryptionManifest(repoDir);
				KeyProvider keyProvider = EncryptionConfiguration.getKeyProvider();
				manifest.load(keyProvider); // Necessary to call load before we rotate the DEK

				// Generate and persist a new DEK for our entity pool
				manifest.rotateDEK(keyProvider, lastId + 1);

				// After a DEK is rotated, we need to reset encryption for the entity pool
				// which will start encrypting all the new entities with the new DEK
				entities.resetEncryptor(repoDir, keyProvider);
				// Reload the manifest to log the start entity of the new DEK
				List<EncryptionManifest.DEKWithRange> decks = manifest.load(keyProvider);
				LOG.info("Successfully rotated DEK with start entity {} for repository: {} ",
					decks.getLast().getStartEntityId(), repositoryID);
			} finally {
				// Storage is resumed even if the rotation fails, so the repository is not left
				// frozen.
				repository.resumeStorage();
				LOG.debug("Resumed storage for repository: {}", repositoryID);
			}
		});
	}

	/**
	 * Properly shuts down whatever repositories have been added to this location.
	 *
	 * @throws RepositoryException
	 */
	public void shutdown() throws RepositoryException {
		// Calling it again, or before initialization, does nothing.
		if (!initialized) {
			return;
		}
		// we need to shut down if we are a local instance that has been
		// initialized
		if (isLocal()) {
			sesameManager().shutDown();
			initialized = false;
		}
	}

	@Override
	public void close() {
		shutdown();
		if (!isLocal()) {
			if (repositoryManager != null) {
				repositoryManager.shutDown();
			}
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (IOException e) {
				}
			}
			// Nulling the client makes getJolokiaClient return null for this remote location.
			httpClient = null;
		}
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Ensure this {@link SemanticLocation} has been initialized, it is contactable, non-recursive and an
	 * initialization flag set.
	 *
	 * @return <code>true</code> only if this {@link SemanticLocation} was not already initialized
	 */
	@Override
	public final boolean initializeAsNeeded() {
		stateLock.writeLock().lock();
		try {
			errorMsg = null; // errorMsg is set if throw inside try catch
			try {
				if (!initialized) {
					if (isLocal()) {
						// The manager type comes from the cluster config service: a cluster
						// manager when clustering is on, otherwise a plain GraphDB manager.
						repositoryManager = createRepositoryManager();
						repositoryManager.init();
						// Check location reachability after initialization to check if is the same as the system
						// location
						ensureLocationIsReachable();
						// Register the repository manager with the global holder
						new GraphDBRepositoryManagerHolder()
							.setRepositoryManager((GraphDBRepositoryManager) repositoryManager);
					} else {
						ensureLocationIsReachable();
					}
				} else {
					// An already initialized remote is rechecked on each call, so a remote that
					// stopped responding is noted in errorMsg.
					if (!isLocal()) {
						ensureLocationIsReachable();
					}
				}
			} catch (GraphDBWorkbenchException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Cannot establish connection to location.", e);
				} else {
					LOG.warn("Cannot establish connection to location: {}", e.getMessage());
				}
				errorMsg = e.getMessage();
			} catch (Exception e) {
				LOG.warn("Cannot init repository manager.", e);
				errorMsg = e.getMessage();
			}
			// Only the first successful call creates the cache and returns true; later calls
			// return false without rebuilding it.
			if (initialized) {
				return false;
			}
			createRepositoriesCache();
			initialized = true;
			return true;

		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Called by {@link ClusterRepositoryManager} when a repository change replicated by raft needs to be
	 * propagated to the {@link SemanticLocation} functionality to update the local cache
	 */
	protected void onClusterRepositoryChange() {
		// Rebuilding replaces the whole cache, so all cached instances are dropped and reloaded on
		// next access.
		if (initialized) {
			createRepositoriesCache();
		}
	}

	/**
	 * Creates a new LoadingCache for the repositories of this location.
	 */
	private void createRepositoriesCache() {
		// Unbounded cache; the loader is given the manager current at this moment, which is why it
		// is rebuilt after the manager changes.
		repositories = CacheBuilder.newBuilder().build(
			new StringSemanticRepositoryCacheLoader(sesameManager(), repositoryFactory, isLocal()));
	}

	private RepositoryManager createRepositoryManager() {
		if (clusterConfigService.isClusterEnabled()) {
			// The cluster manager receives the callback so replicated repository changes refresh
			// this location's cache.
			return new ClusterRepositoryManager(dataDir, clusterConfigService,
				rpcServerSupplier.get(),
				repositoryAccessChecker, serverRecoveryListener, serviceAuthenticationResolver, updateProcessor, this::onClusterRepositoryChange);
		} else {
			return new GraphDBRepositoryManager(dataDir,
				repositoryAccessChecker, serverRecoveryListener, serviceAuthenticationResolver);
		}
	}

	/**
	 * Template for work that needs a manager: subclasses implement doWithManager, and run manages
	 * initialization and error wrapping around it.
	 */
	public abstract class WithManagerInitalization<T> {
		public T run() throws GraphDBWorkbenchException {
			boolean didInit = false;
			try {
				try {
					// Remembers whether this call did the initialization so only that case is
					// undone.
					didInit = initializeAsNeeded();
					return doWithManager(sesameManager());
				} finally {
					if (didInit) {
						shutdown();
					}
				}
			} catch (Exception e) {
				// Workbench errors pass through unchanged; anything else is wrapped with a generic
				// message.
				if (e instanceof GraphDBWorkbenchException) {
					throw (GraphDBWorkbenchException) e;
				}

				throw new GraphDBWorkbenchException("Error processing request", e);
			}
		}

		protected abstract T doWithManager(RepositoryManager manager) throws Exception;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Runs the restart in a background thread and returns it; in a cluster the restart is also
	 * passed to the cluster manager first.
	 */
	public Thread restartRepository(String repositoryID) {
		if (!isLocal()) {
			throw new IllegalStateException("Only local locations may invoke restartRepository() directly");
		}
		validateClusterLeader(ClusterOperation.RESTART);
		final GraphDBRepositoryManager graphDBRepositoryManager = (GraphDBRepositoryManager) repositoryManager;
		if (graphDBRepositoryManager instanceof ClusterRepositoryManager clusterRepositoryManager) {
			clusterRepositoryManager.restartRepo(repositoryID);
		}

		return getRestartingThread(repositoryID, graphDBRepositoryManager);
	}

	@NotNull
	public Thread getRestartingThread(String repositoryID, GraphDBRepositoryManager graphDBRepositoryManager) {
		// Only one restart thread is started per repository at a time
		return restartingRepositoryThreads.computeIfAbsent(repositoryID, id ->
		{
			Thread restartThread = new Thread(() ->
			{
				try {
					LOG.info("Restarting repository {}", repositoryID);
					// The cached instance is evicted before the restart so callers load a fresh
					// one afterwards.
					repositories.invalidate(repositoryID);
					graphDBRepositoryManager.restartRepository(repositoryID);
					LOG.info("Repository {} was restarted successfully", repositoryID);
				} catch (Exception e) {
					LOG.error("Could not restart repository " + repositoryID, e);
				} finally {
					restartingRepositoryThreads.remove(repositoryID);
				}
			});
			// Daemon so a restart in progress does not keep the JVM running at shutdown.
			restartThread.setDaemon(true);
			restartThread.setName("restart-repository-" + repositoryID);
			restartThread.start();
			return restartThread;
		});
	}

	/**
	 * Executes the GET and turns a 401, a 403 or any other non-200 status into a workbench
	 * exception with its own message; a 200 response is returned open for the caller to close.
	 */
	private CloseableHttpResponse executeRequest(CloseableHttpClient httpClient, HttpGet httpGet)
		throws IOException {
		CloseableHttpResponse locationResponse = httpClient.execute(httpGet);
		if (locationResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			throw new GraphDBWorkbenchException("Authentication required");
		} else if (locationResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			throw new GraphDBWorkbenchException(
				"Not a valid GraphDB instance or the provided user for authentication is not an admin");
		} else if (locationResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new GraphDBWorkbenchException("Not a valid GraphDB instance");
		}
		Header hasActiveLocationHeader = locationResponse.getFirstHeader(HAS_ACTIVE_LOCATION_HEADER);
		// A remote that answers 200 but reports no active location is also refused.
		if (hasActiveLocationHeader != null && "false".equalsIgnoreCase(hasActiveLocationHeader.getValue())) {
			throw new GraphDBWorkbenchException("There is no active location!");
		}
		return locationResponse;
	}

	/**
	 * A local location's client hands each request to the given agent inside this process; a remote
	 * one sends it to the remote's /jolokia with this location's HTTP client.
	 *
	 * @return null when a remote location has no HTTP client (it was closed)
	 */
	public J4pClient getJolokiaClient(JolokiaInternalHandler internalHandler) {
		if (!isLocal()) {
			return httpClient == null ? null
				: new J4pClient(StringUtils.removeEnd(getLocation(), "/") + "/jolokia", httpClient);
		}
		// The host only names the agent; the request never leaves this process.
		return new J4pClient("http://localhost/jolokia", new CloseableHttpClient() {
			@Override
			protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
				throws IOException {
				// Each request is handled in process by the given handler and its response
				// returned directly.
				return (CloseableHttpResponse) internalHandler.handleInternalRequest((HttpUriRequest) request);
			}

			@Override
			public void close() {
			}

			@Override
			@SuppressWarnings("deprecation")
			public org.apache.http.params.HttpParams getParams() {
				// The deprecated accessors of the old client API are not supported.
				throw new UnsupportedOperationException("getParams");
			}

			@Override
			@SuppressWarnings("deprecation")
			public org.apache.http.conn.ClientConnectionManager getConnectionManager() {
				throw new UnsupportedOperationException("getConnectionManager");
			}
		});
	}

	@VisibleForTesting
	public String getEffectiveLocation() {
		return effectiveLocation;
	}

	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public ClusterConfigService getClusterConfigService() {
		return clusterConfigService;
	}

	@VisibleForTesting
	public void setRenameRepoService(RenameRepoService renameRepoService) {
		this.renameRepoService = renameRepoService;
	}

	@VisibleForTesting
	public void setUpdateProcessor(ExternalUpdateProcessor externalUpdateProcessor) {
		this.updateProcessor = externalUpdateProcessor;
	}

	@VisibleForTesting
	protected void setClusterConfigService(ClusterConfigService config) {
		this.clusterConfigService = config;
	}

	private void validateClusterLeader(ClusterOperation operation) {
		// Only secondary nodes of a cluster are refused; a location without a cluster passes, and
		// the message names the operation, for example "Secondary cluster nodes cannot directly
		// delete repositories".
		GraphDBReplicationCluster replicationCluster = getReplicationCluster();
		if (replicationCluster != null && replicationCluster.getClusterGroup().isSecondary()) {
			throw new GraphDBWorkbenchException(
				"Secondary cluster nodes cannot directly " + operation.getOperation() + " repositories");
		}
	}

	private void validateClusterQuorum() {
		GraphDBReplicationCluster replicationCluster = getReplicationCluster();
		if (replicationCluster != null) {
			// Without a cluster there is nothing to check; otherwise the cluster checks that it
			// has a leader.
			replicationCluster.validateLeadership();
		}
	}

	private void validateRepositoryInitializationOrThrow(RepositoryConfig config) throws IOException {
		// Only monitor-repository configs are test-initialized; other types are stored without
		// this check.
		if (config.getRepositoryImplConfig() instanceof MonitorRepositoryConfig repoConfig) {
			Repository tempRepo = null;
			File tempDir = null;
			try {
				Path tmp = Paths.get(Config.getWorkDirectory(), "tmp");
				Files.createDirectories(tmp);
				// The directory is created under the work directory's "tmp" folder with the
				// repository ID as name prefix, so parallel validations do not collide.
				tempDir = Files.createTempDirectory(tmp, config.getID()).toFile();
				tempRepo = new GraphDBRepositoryFactory().getRepository(repoConfig);
				tempRepo.setDataDir(tempDir);
				// Initialization errors propagate to the caller, so an invalid config is refused
				// before it is stored.
				tempRepo.init();
			} finally {
				// Cleanup runs on success and on failure: the temporary repository is shut down
				// and its directory deleted.
				if (tempRepo != null) {
					tempRepo.shutDown();
				}
				FileUtils.deleteQuietly(tempDir);
			}
		}
	}

	/**
	 * Passes maintenance calls to the given listener and, after maintenance ends, clears this
	 * location's repository cache so repositories are reloaded.
	 */
	private class ServerRecoveryListenerDecorator implements ServerMaintenanceListener {
		private final ServerMaintenanceListener serverRecoveryListener;

		public ServerRecoveryListenerDecorator(ServerMaintenanceListener serverRecoveryListener) {
			this.serverRecoveryListener = serverRecoveryListener;
		}

		@Override
		public void lockForMaintenance() {
			serverRecoveryListener.lockForMaintenance();
		}

		@Override
		public int getOrderIndex() {
			return serverRecoveryListener.getOrderIndex();
		}

		@Override
		public void unlockAfterMaintenance() {
			try {
				serverRecoveryListener.unlockAfterMaintenance();
			} finally {
				// Runs in finally so the cache is cleared even when the wrapped listener throws;
				// before first initialization there is no cache to clear.
				if (repositories != null) {
					repositories.invalidateAll();
				}
			}
		}
	}

	/**
	 * Verbs put into the secondary-node error message of validateClusterLeader.
	 */
	private enum ClusterOperation {
		EDIT("edit"),
		CREATE("create"),
		DELETE("delete"),
		RESTART("restart");

		private final String operation;

		ClusterOperation(String operation) {
			this.operation = operation;
		}

		public String getOperation() {
			return operation;
		}
	}
}
