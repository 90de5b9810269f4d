/*
 * Serves monitoring data for the repositories, the host, the license, the global page cache, the
 * replication cluster and backups. Each section comes back either as a bean for JSON or as
 * Prometheus text, chosen from the request's Accept header. Per-repository calls first pass
 * through initializeRepoIfExist, which checks that the repository exists and initialises or
 * contacts it, and then read values through MonitoringMBeanUtils keyed by the repository ID.
 * getActiveOperationsBean collects queries, imports, backups and cluster state into
 * ActiveOperation entries and derives their worst status. getMetricsString merges every section
 * into one map of PrometheusFormatField keys and then filters it with wildcard include and exclude
 * patterns.
 */
package com.zenvatra.forest.jmx.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.monitor.common.MonitoringMBeanUtils;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.impex.ExecutorProvider;
import com.zenvatra.forest.jmx.domain.ClusterStatisticsBean;
import com.zenvatra.forest.jmx.domain.GlobalPageCacheStatistics;
import com.zenvatra.forest.jmx.domain.LicenseStatistics;
import com.zenvatra.forest.jmx.domain.backup.BackupOperationBean;
import com.zenvatra.forest.jmx.domain.infrastructure.ResourceUsage;
import com.zenvatra.forest.jmx.domain.infrastructure.StorageMemory;
import com.zenvatra.forest.jmx.domain.operations.ActiveOperation;
import com.zenvatra.forest.jmx.domain.operations.ActiveOperationsResultBean;
import com.zenvatra.forest.jmx.domain.operations.OperationStatus;
import com.zenvatra.forest.jmx.domain.repository.EntityPoolStatistics;
import com.zenvatra.forest.jmx.domain.repository.QueryStatistics;
import com.zenvatra.forest.jmx.domain.repository.RepositoryMonitorStatisticsBean;
import com.zenvatra.forest.jmx.domain.RepositoryMonitorTrackRecordBean;
import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;
import com.zenvatra.forest.recovery.BackupOperationStatus;
import com.zenvatra.forest.recovery.RecoveryService;
import com.zenvatra.forest.repositories.RepositoryUtils;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.raft.ClusterGroup;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.grpc.StatusResponse;
import com.zenvatra.graphdb.recovery.SnapshotOptions;
import com.zenvatra.forest.security.role.Role;
import com.zenvatra.license.LicenseRegistry;
import com.zenvatra.raft.GraphDBReplicationCluster;
import com.zenvatra.trree.PersistedRepositoryState;
import com.zenvatra.trree.RepositoryMonitorTrackRecord;
import com.zenvatra.trree.health.CompositeHealthCheck;
import com.zenvatra.trree.health.HealthCheck;
import com.zenvatra.trree.health.HealthCheckable;
import com.zenvatra.trree.health.RepositoryStateHealthCheck;
import com.zenvatra.trree.sdk.CompositeHealthResult;
import com.zenvatra.trree.sdk.HealthResult;
import com.zenvatra.trree.util.SizeFilter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;
import org.eclipse.rdf4j.repository.manager.RepositoryManager;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.Sail;
import org.eclipse.rdf4j.sail.helpers.SailWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no mutable state of its own; each call recomputes its figures from the
 * three injected collaborators.
 */
@Service
public class MonitoringService {
    private static final Logger logger = LoggerFactory.getLogger(MonitoringService.class);

    /**
     * Supplies both the location taken from the request header and the current location; the
     * methods below differ in which one they use.
     */
    private final SemanticDataManagement dataManagement;
    /**
     * Source of the backup and restore status read by the backup methods and by the
     * active-operations summary.
     */
    private final RecoveryService recoveryService;
    /**
     * Only used to count the import tasks queued for one repository.
     */
    private final ExecutorProvider executorProvider;

    public MonitoringService(SemanticDataManagement dataManagement,
                             RecoveryService recoveryService,
                             ExecutorProvider executorProvider) {
        this.dataManagement = dataManagement;
        this.recoveryService = recoveryService;
        this.executorProvider = executorProvider;
    }

    /**
     * Passes true, so an uninitialised local repository is started rather than rejected. An Ontop
     * repository returns an empty list before any MBean is read. Every other type, FedX included,
     * reads the TrackRecords attribute and converts each CompositeData entry into its own bean,
     * keeping the MBean's order.
     */
    public List<RepositoryMonitorTrackRecordBean> getActiveQueries(String repositoryID, SemanticLocation semanticLocation)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        SemanticRepository semanticRepository = initializeRepoIfExist(semanticLocation, repositoryID, true);
        if (!RepositoryUtils.isOntopRepository(semanticRepository, semanticLocation)) {
            // The cast assumes the attribute comes back as a CompositeData array; any other shape
            // fails with ClassCastException.
            CompositeData[] trackRecords = (CompositeData[]) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "TrackRecords");
            List<RepositoryMonitorTrackRecordBean> queries = new LinkedList<>();
            for (CompositeData compositeData : trackRecords) {
                RepositoryMonitorTrackRecordBean repositoryMonitorTrackRecordBean = new RepositoryMonitorTrackRecordBean();
                repositoryMonitorTrackRecordBean.fillCompositeData(compositeData);
                queries.add(repositoryMonitorTrackRecordBean);
            }
            return queries;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Reads the counter straight from the MBean attribute with no Ontop check, so it does not go
     * through the track-record list that getActiveQueries builds.
     */
    public Integer getQueriesCount(String repositoryID, SemanticLocation semanticLocation)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        initializeRepoIfExist(semanticLocation, repositoryID, true);
        return (Integer) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "TrackRecordsNumber");
    }

    /**
     * Passes false, so an uninitialised repository throws instead of being started. The value is
     * first tried as an alias and then, only if that stop request reports false, as an ID. The
     * exception is raised only when both attempts fail.
     */
    public void deleteQuery(String repositoryID, String query, SemanticLocation semanticLocation)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        initializeRepoIfExist(semanticLocation, repositoryID, false);
        Object requestStopByAlias = MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "requestStopByAlias", query);
        // Boolean.parseBoolean on the string form treats anything other than a case-insensitive
        // "true" as not stopped.
        boolean isStopRequest = Boolean.parseBoolean(requestStopByAlias.toString());
        if (!isStopRequest) {
            String requestStopById = MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "requestStop", query).toString();
            if (!Boolean.parseBoolean(requestStopById)) {
                throw new GraphDBWorkbenchException("Query or update not found. It might have already expired.");
            }
        }
    }

    /**
     * Passes false, so the repository must already be initialised. A null or empty string and the
     * "# Operation expired" marker both lead to the same not-found exception.
     */
    public String getQuery(String repositoryID, String query, SemanticLocation semanticLocation)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        initializeRepoIfExist(semanticLocation, repositoryID, false);
        String queryString = (String) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "getFullSparqlString", query);
        if (StringUtils.isEmpty(queryString) || "# Operation expired".equals(queryString)) {
            throw new GraphDBWorkbenchException("Query or update not found. It might have already expired.");
        }
        return queryString;
    }

    /**
     * Builds one statistics bean from seven MBean reads. Two of them, slow and suboptimal queries,
     * feed QueryStatistics, and three counts under the epool prefix feed EntityPoolStatistics.
     * Both getRepositoryStatistics and getMetricsString call this. The first MBean failure
     * propagates and no partial bean is returned.
     */
    private RepositoryMonitorStatisticsBean fillRepositoryMonitorStatisticsBean(String repositoryID)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        RepositoryMonitorStatisticsBean repositoryMonitorStatisticsBean = new RepositoryMonitorStatisticsBean();

        repositoryMonitorStatisticsBean.setQueries(
                new QueryStatistics(
                        (long) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "SlowQueries"),
                        (long) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "SuboptimalQueries")
                )
        );
        repositoryMonitorStatisticsBean.setActiveTransactions((Long) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "ActiveTransactions"));
        repositoryMonitorStatisticsBean.setOpenConnections((Long) MonitoringMBeanUtils.invokeMethodWithMBean(repositoryID, "OpenConnections"));
        repositoryMonitorStatisticsBean.setEntityPool(new EntityPoolStatistics(
                (long) MonitoringMBeanUtils.getCountAttributeFromMBean(repositoryID, "epool.read"),
                (long) MonitoringMBeanUtils.getCountAttributeFromMBean(repositoryID, "epool.write"),
                (long) MonitoringMBeanUtils.getCountAttributeFromMBean(repositoryID, "epool.size")
        ));
        return repositoryMonitorStatisticsBean;
    }

    /**
     * Forces initialisation and then classifies the repository. Ontop is tested before FedX, so a
     * repository matching both is reported as Ontop. Only an unclassified repository gets
     * statistics, as Prometheus text or as a bean. The others get HTTP 204 with an explanatory
     * string.
     */
    public ResponseEntity<?> getRepositoryStatistics(HttpServletRequest request, String repositoryID, SemanticLocation semanticLocation)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        SemanticRepository semanticRepository = initializeRepoIfExist(semanticLocation, repositoryID, true);
        // An empty string marks a repository that supports statistics; the emptiness test below
        // relies on it.
        String repositoryType = "";
        if (RepositoryUtils.isOntopRepository(semanticRepository, semanticLocation)) {
            repositoryType = "Ontop";
        } else if (RepositoryUtils.isFedXRepository(semanticRepository, semanticLocation)) {
            repositoryType = "Fedx";
        }
        if (repositoryType.isEmpty()) {
            RepositoryMonitorStatisticsBean repositoryMonitorStatisticsBean = fillRepositoryMonitorStatisticsBean(repositoryID);
            if (shouldReturnPrometheusFormat(request)) {
                return new ResponseEntity<>(repositoryMonitorStatisticsBean.fillPrometheusData(), HttpStatus.OK);
            }
            return new ResponseEntity<>(repositoryMonitorStatisticsBean, HttpStatus.OK);
        } else {
            return new ResponseEntity<>(repositoryType + " repositories doesn't support statistics", HttpStatus.NO_CONTENT);
        }
    }

    /**
     * The counters are global, so no repository ID is passed. The two reads are sequential inside
     * one try. If the hit counter succeeds and the miss counter throws, the bean keeps the hit
     * value and leaves miss unset.
     */
    private GlobalPageCacheStatistics fillGlobalPageCacheStatistics() {
        GlobalPageCacheStatistics cacheStatistics = new GlobalPageCacheStatistics();
        try {
            cacheStatistics.setCacheHit((Long) MonitoringMBeanUtils.getCountAttributeFromMBean("cache.hit"));
            cacheStatistics.setCacheMiss((Long) MonitoringMBeanUtils.getCountAttributeFromMBean("cache.miss"));
        } catch (Exception e) {
            // cache counters unavailable; statistics stay unset
        }
        return cacheStatistics;
    }

    /**
     * No repository check is made; the page cache figures are process-wide.
     */
    public ResponseEntity<?> getStructuresStatistics(HttpServletRequest request) {
        GlobalPageCacheStatistics cacheStatistics = fillGlobalPageCacheStatistics();
        if (shouldReturnPrometheusFormat(request)) {
            return new ResponseEntity<>(cacheStatistics.fillPrometheusData(), HttpStatus.OK);
        }
        return new ResponseEntity<>(cacheStatistics, HttpStatus.OK);
    }

    /**
     * ChronoUnit.DAYS.between counts whole 24-hour periods and truncates toward zero. An expiry 36
     * hours ahead gives 1, one 20 hours ahead gives 0, and one 36 hours past gives -1.
     */
    private LicenseStatistics fillLicenseStatistics() {
        Date expDate = LicenseRegistry.getInstance().getCurrentLicense().getExpiryDate();
        Date now = new Date();
        long daysLeft = ChronoUnit.DAYS.between(now.toInstant(), expDate.toInstant());

        LicenseStatistics licenseStatistics = new LicenseStatistics();
        licenseStatistics.setDaysLeft(daysLeft);
        return licenseStatistics;
    }

    public ResponseEntity<?> getLicenseStatistics(HttpServletRequest request) {
        LicenseStatistics licenseStatistics = fillLicenseStatistics();

        if (shouldReturnPrometheusFormat(request)) {
            return new ResponseEntity<>(licenseStatistics.fillPrometheusData(), HttpStatus.OK);
        }
        return new ResponseEntity<>(licenseStatistics, HttpStatus.OK);
    }

    /**
     * Sizes the data, work and logs directories first and then takes the JVM readings: memory,
     * threads, CPU load, loaded classes, GC counts and file descriptors. Everything is gathered
     * into one fresh ResourceUsage per call, with nothing cached.
     */
    private ResourceUsage fillResourceUsage() {
        StorageMemory storageMemory = new StorageMemory();
        storageMemory.calculateDataDirMemory();
        storageMemory.calculateWorkDirMemory();
        storageMemory.calculateLogsDirMemory();

        ResourceUsage resourceUsage = new ResourceUsage();
        resourceUsage.getMemoryUsageFromMXBean();
        resourceUsage.getThreadCountFromMXBean();
        resourceUsage.getCpuLoadFromMXBean();
        resourceUsage.getClassCountFromMXBean();
        resourceUsage.getGcCountFromMXBean();
        resourceUsage.setStorageMemory(storageMemory);
        resourceUsage.getFileDescriptorsFromMXBean();
        return resourceUsage;
    }

    /**
     * Recomputes directory sizes on every call, so its cost grows with the size of those
     * directories.
     */
    public ResponseEntity<?> getInfrastructureStatistics(HttpServletRequest request) {
        ResourceUsage resourceUsage = fillResourceUsage();

        if (shouldReturnPrometheusFormat(request)) {
            return new ResponseEntity<>(resourceUsage.fillPrometheusData(), HttpStatus.OK);
        }
        return new ResponseEntity<>(resourceUsage, HttpStatus.OK);
    }

    /**
     * Uses the location named in the request header; the cluster and metrics methods use the
     * current location instead.
     */
    public SemanticLocation getSemanticLocation() {
        return dataManagement.getLocationFromHeaderOrThrow();
    }

    public boolean shouldReturnPrometheusFormat(HttpServletRequest request) {
        String acceptHeader = request.getHeader(HttpHeaders.ACCEPT);
        if (acceptHeader == null) {
            return true;
        }
        return !acceptHeader.contains(MediaType.APPLICATION_JSON_VALUE);
    }

    /**
     * Throws for an unknown repository and otherwise reports true when it exists but is not
     * initialised. Unlike initializeRepoIfExist, it never starts or contacts the repository.
     */
    public boolean shouldReturnEmptyResult(SemanticLocation semanticLocation, String repositoryID) {
        checkIfRepositoryExists(semanticLocation, repositoryID);
        return !semanticLocation.getRepository(repositoryID).getRepository().isInitialized();
    }

    /**
     * A missing repository always throws. With shouldForceInitRepo false, an uninitialised
     * repository is rejected; with true a local one is started. For a non-local repository a connection
     * is opened and size() called, with the result discarded, so the remote side is contacted
     * before any MBean is read. try-with-resources closes the connection even when size() throws.
     */
    private SemanticRepository initializeRepoIfExist(SemanticLocation semanticLocation, String repositoryID, boolean shouldForceInitRepo) {
        checkIfRepositoryExists(semanticLocation, repositoryID);
        SemanticRepository semanticRepository = semanticLocation.getRepository(repositoryID);
        if (!shouldForceInitRepo && !semanticRepository.getRepository().isInitialized()) {
            throw new GraphDBWorkbenchException("Repository " + repositoryID + " is not initialised yet.");
        }
        if (shouldForceInitRepo && semanticRepository.isLocal()) {
            semanticRepository.getRepository().init();
        }
        if (!semanticRepository.isLocal()) {
            try (final RepositoryConnection connection = semanticRepository.getConnection()){
                  connection.size();
            }
        }
        return semanticRepository;
    }

    /**
     * Shared guard for initializeRepoIfExist and shouldReturnEmptyResult, so both report a missing
     * repository with the same message.
     */
    private void checkIfRepositoryExists(SemanticLocation semanticLocation, String repositoryID) {
        if (!semanticLocation.containsRepository(repositoryID)) {
            throw new GraphDBWorkbenchException("Repository " + repositoryID + " doesn't exist.");
        }
    }

    /**
     * Copies the replication cluster's statistics into a new bean; the figures are a snapshot
     * taken at call time.
     */
    public ClusterStatisticsBean getClusterStatisticsBean() {
        ClusterStatisticsBean clusterStatisticsBean = new ClusterStatisticsBean();
        clusterStatisticsBean.fillCompositeData(dataManagement.getCurrentLocationOrThrow()
                                                              .getReplicationClusterOrThrow()
                                                              .getClusterStatistics());
        return clusterStatisticsBean;
    }

    /**
     * Prometheus rendering of the same bean that getClusterStatisticsBean produces.
     */
    public String getClusterStatisticsString() {
        ClusterStatisticsBean clusterStatisticsBean = getClusterStatisticsBean();
        return clusterStatisticsBean.fillPrometheusData();
    }

    /**
     * The return type is Object because two shapes come back. With no status or no operation in
     * progress, the result is an empty Jackson ObjectNode that serialises as {}. Otherwise it is a
     * BackupOperationBean carrying the repositories that the operation and its snapshot options
     * affect.
     */
    public Object getBackupRecoveryOperation() {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode emptyJson = objectMapper.createObjectNode();
        BackupOperationStatus backupOperationStatus = recoveryService.getBackupOperationStatus();
        if (backupOperationStatus == null) {
            return emptyJson;
        }

        BackupOperationStatus.BackupOperationInProgress backupOperationInProgress = backupOperationStatus.getOperation();
        if (backupOperationInProgress == null) {
            return emptyJson;
        }

        SnapshotOptions snapshotOptions = backupOperationStatus.getSnapshotOptions();
        Set<String> affectedRepos = recoveryService.resolveAffectedRepositories(backupOperationInProgress,
                                                                                snapshotOptions);
        return new BackupOperationBean(backupOperationStatus, affectedRepos);
    }

    /**
     * Relies on getBackupRecoveryOperation to tell an idle state (an ObjectNode) from a running
     * one (a BackupOperationBean). It returns the literal "0" when nothing runs.
     */
    public String getBackupRecoveryOperationString() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        Object backupOperationBean = getBackupRecoveryOperation();
        BackupOperationStatus backupOperationStatus = recoveryService.getBackupOperationStatus();

        // The status is looked up again and is null when the operation ended in between.
        if (backupOperationBean instanceof BackupOperationBean && backupOperationStatus != null) {
            BackupOperationStatus.BackupOperationInProgress backupOperationInProgress = ((BackupOperationBean) backupOperationBean).getOperation();
            // Local and cloud creation share the CREATING field, and local and cloud restore share
            // RESTORING. Each field's value is the operation ID held in the status. An operation
            // outside these four leaves the map empty, and the parse of that empty map is
            // returned.
            if (backupOperationInProgress.equals(BackupOperationStatus.BackupOperationInProgress.CREATE_BACKUP_IN_PROGRESS) ||
                    backupOperationInProgress.equals(BackupOperationStatus.BackupOperationInProgress.CREATE_CLOUD_BACKUP_IN_PROGRESS)) {
                metrics.put(PrometheusFormatField.BACKUP_OPERATION_CREATING, backupOperationStatus.getIdCreatingBackupOperation());
            }
            if (backupOperationInProgress.equals(BackupOperationStatus.BackupOperationInProgress.RESTORE_BACKUP_IN_PROGRESS) ||
                    backupOperationInProgress.equals(BackupOperationStatus.BackupOperationInProgress.RESTORE_CLOUD_BACKUP_IN_PROGRESS)) {
                metrics.put(PrometheusFormatField.BACKUP_OPERATION_RESTORING, backupOperationStatus.getIdRestoringBackupOperation());
            }
          return PrometheusFormatField.parse(metrics);
        }
        return "0";
    }

    /**
     * Entries are added in a fixed order: queries and updates, imports, backup or restore, then
     * cluster state. The queries step forces repository initialisation and throws for an unknown
     * repository, so an invalid ID fails before the other steps run. An empty list yields the
     * no-argument result bean.
     */
    public ActiveOperationsResultBean getActiveOperationsBean(String repositoryId)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        List<ActiveOperation> activeOperations = new ArrayList<>();
        SemanticLocation location = getSemanticLocation();
        putQueriesAndUpdateOperations(repositoryId, location, activeOperations);
        putActiveImportsOperations(repositoryId, activeOperations);
        putBackupAndRestoreOperation(activeOperations);
        putClusterHealthOperations(location, activeOperations);

        if (activeOperations.isEmpty()) {
            return new ActiveOperationsResultBean();
        } else {
            return new ActiveOperationsResultBean(calculateStatus(activeOperations), activeOperations);
        }
    }

    /**
     * Adds exactly one CLUSTER_STATUS entry when clustering is enabled. The branches are checked
     * in priority order: a non-writable cluster is OUT_OF_SYNC even while recovering, then
     * RECOVERING, then UNAVAILABLE_NODES, and otherwise IN_SYNC. Group status is fetched before
     * the writability test, although only the second branch reads it.
     */
    private void putClusterHealthOperations(SemanticLocation location, List<ActiveOperation> activeOperations) {
        if (location.getClusterConfigService().isClusterEnabled()) {
            GraphDBReplicationCluster replicationCluster = location.getReplicationClusterOrThrow();
            Map<String, StatusResponse> groupStatus = replicationCluster.getGroupStatus();
            if (!replicationCluster.isWritable()){
                activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.CLUSTER_STATUS, ActiveOperation.ClusterStatus.OUT_OF_SYNC));
            } else if (isRunningRecovery(groupStatus)) {
                activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.CLUSTER_STATUS, ActiveOperation.ClusterStatus.RECOVERING));
            } else if (hasUnavailableNode(replicationCluster.getClusterGroup())) {
                activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.CLUSTER_STATUS, ActiveOperation.ClusterStatus.UNAVAILABLE_NODES));
            } else {
                activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.CLUSTER_STATUS, ActiveOperation.ClusterStatus.IN_SYNC));
            }
        }
    }

    /**
     * Only users holding the monitoring role see this entry. The status is read again for each
     * check and for the entry itself.
     */
    private void putBackupAndRestoreOperation(List<ActiveOperation> activeOperations) {
        if (userHasMonitoringRights()) {
            boolean isRunningBackupAndRestore = recoveryService.getBackupOperationStatus() != null &&
                    recoveryService.getBackupOperationStatus().getOperation() != null;
            if (isRunningBackupAndRestore) {
                activeOperations.add(new ActiveOperation(recoveryService.getBackupOperationStatus().getOperation()));
            }
        }
    }

    /**
     * Protected so tests can override it; it checks the authenticated user for the name of
     * ROLE_MONITORING.
     */
    @VisibleForTesting
    protected boolean userHasMonitoringRights() {
        return GraphDBHTTPContext.getAuthenticatedUser().hasRole(Role.ROLE_MONITORING.name());
    }

    /**
     * Only a positive task count adds an entry, so a repository with no imports contributes
     * nothing.
     */
    private void putActiveImportsOperations(String repositoryId, List<ActiveOperation> activeOperations) {
        long numberOfImports = executorProvider.getNumberOfTasks(repositoryId);
        if (numberOfImports > 0) {
            activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.IMPORTS, numberOfImports));
        }
    }

    /**
     * Any record type other than UPDATE counts as a query. Records of type QUERY, UPDATE and QUERY
     * give QUERIES 2 and UPDATES 1. A zero count adds no entry.
     */
    private void putQueriesAndUpdateOperations(String repositoryId, SemanticLocation location, List<ActiveOperation> activeOperations)
            throws ReflectionException, MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException, MBeanException {
        long countActiveQueries = 0;
        long countActiveUpdates = 0;
        List<RepositoryMonitorTrackRecordBean> activeQueries = getActiveQueries(repositoryId, location);
        for (RepositoryMonitorTrackRecordBean record : activeQueries) {
            if (record.getType() == RepositoryMonitorTrackRecord.Type.UPDATE) {
                countActiveUpdates++;
            } else {
                countActiveQueries++;
            }
        }
        if (countActiveQueries != 0) {
            activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.QUERIES, countActiveQueries));
        }
        if (countActiveUpdates != 0) {
            activeOperations.add(new ActiveOperation(ActiveOperation.OperationType.UPDATES, countActiveUpdates));
        }
    }

    /**
     * Escalates from INFORMATION through WARNING to CRITICAL and never steps down. Statuses
     * INFORMATION, WARNING, INFORMATION, CRITICAL end as WARNING after the second entry and
     * CRITICAL after the fourth. Statuses other than these three are ignored.
     */
    private OperationStatus calculateStatus(List<ActiveOperation> activeOperations) {
        OperationStatus resultStatus = OperationStatus.INFORMATION;
        for (ActiveOperation operation : activeOperations) {
            if (resultStatus == OperationStatus.INFORMATION && (operation.getStatus() == OperationStatus.WARNING || operation.getStatus() == OperationStatus.CRITICAL)) {
                resultStatus = operation.getStatus();
            } else if (resultStatus == OperationStatus.WARNING && operation.getStatus() == OperationStatus.CRITICAL) {
                resultStatus = OperationStatus.CRITICAL;
            }
        }
        return resultStatus;
    }

    /**
     * One node with a non-empty recovery operation message is enough. An empty status map gives
     * false.
     */
    private boolean isRunningRecovery(Map<String, StatusResponse> groupStatus) {
        return groupStatus.values()
                          .stream().anyMatch(value -> StringUtils.isNotEmpty(value.getRecoveryState().getRecoveryOperationMessage()));
    }

    /**
     * Stops at the first node whose status is neither IN_SYNC nor SYNCING. An empty group gives
     * false.
     */
    private boolean hasUnavailableNode(ClusterGroup clusterGroup) {
        for (RpcNodeClient client : clusterGroup) {
            RpcNodeClient.Status status = client.getStatus();
            if (status != RpcNodeClient.Status.IN_SYNC && status != RpcNodeClient.Status.SYNCING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the configured type string exactly. The empty string stands for every other type,
     * and getMetricsString processes only repositories with that value.
     */
    private String getRepositoryTypeFromConfig(SemanticLocation location, String repoId)
    {
        RepositoryImplConfig repositoryImplConfig = location.getRepositoryConfiguration(repoId).getRepositoryImplConfig();
        if (repositoryImplConfig.getType().equals("graphdb:OntopRepository")) {
            return "Ontop";
        } else if (repositoryImplConfig.getType().equals("graphdb:FedXRepository")) {
            return "FedX";
        } else {
            return "";
        }
    }

    /**
     * First unwraps RepositoryWrapper layers until a HealthCheckable appears or the wrappers run
     * out. A SailRepository then has its SailWrapper chain unwound to the base sail. Unsupported
     * types throw IllegalStateException. In getMetricsString that exception escapes the
     * per-repository loop into the outer catch, which ends collection with only the metrics
     * gathered so far.
     */
    private CompositeHealthCheck getHealthCheckForRepository(Repository repository)
    {
        CompositeHealthCheck healthCheck = null;
        while (!(repository instanceof HealthCheckable) && repository instanceof RepositoryWrapper)
            repository = ((RepositoryWrapper) repository).getDelegate();
        if (repository instanceof HealthCheckable) {
            healthCheck = ((HealthCheckable)repository).getHealthCheck();
        } else if (repository instanceof SailRepository) {
            Sail sail = ((SailRepository)repository).getSail();
            while (sail instanceof SailWrapper)
                sail = ((SailWrapper)sail).getBaseSail();
            if (sail instanceof HealthCheckable) {
                healthCheck = ((HealthCheckable)sail).getHealthCheck();
            } else {
                throw new IllegalStateException("Health checks are not supported on non-GraphDB repositories/sails");
            }
        } else {
            throw new IllegalStateException("Health checks are not supported on non-GraphDB repositories");
        }
        if (healthCheck == null) {
            throw new RuntimeException("No health check configured for repository.");
        }
        return healthCheck;
    }
    /**
     * Used for repositories that are not running. The result is a composite whose single child
     * judges only the manager-reported state, so no repository internals are touched.
     */
    private CompositeHealthCheck getHealthCheckForRepository(String repositoryId, GraphDBRepositoryManager.RepositoryState repositoryState)
    {
        return new CompositeHealthCheck(repositoryId) {
            @Override
            public List<HealthCheck<?>> getChildren() {
                return Collections.singletonList(new RepositoryStateHealthCheck(repositoryState));
            }
        };
    }

    /**
     * Pre-order walk: the action runs on a node before it recurses into that node's components, so
     * nested results at every depth are visited.
     */
    private void apply(HealthResult result, Consumer<HealthResult> action) {
        action.accept(result);
        if (result instanceof CompositeHealthResult) {
            ((CompositeHealthResult)result).getComponents().forEach(r -> apply(r, action));
        }
    }

    /**
     * Turns key/value pairs into a Prometheus label block, so ("repo", "r1", "name", "ram")
     * becomes {repo="r1",name="ram"}. Null or no arguments give "". Arguments must come in pairs;
     * with an odd count, values[i + 1] throws ArrayIndexOutOfBoundsException.
     */
    public static String decorationToStringVararg(String... values) {
        if (values == null || values.length == 0)
            return "";

        StringBuilder str = new StringBuilder();
        str.append("{");
        for (int i = 0; i < values.length; i = i + 2) {
            str.append(values[i]).append("=\"").append(values[i + 1]).append("\"");
            // A comma is written only before another pair: with four values, i = 0 passes 0 < 2
            // and i = 2 fails 2 < 2.
            if (i < values.length - 2)
                str.append(",");
        }
        str.append("}");

        return str.toString();
    }

    /**
     * Builds the whole scrape in one map keyed by PrometheusFormatField, then filters and renders
     * it. Repositories are processed first, followed by host resources, the license, the page
     * cache and the cluster node.
     */
    public String getMetricsString(List<String> include, List<String> exclude) {

        // Missing or empty lists fall back to defaults. A caller-supplied exclude list replaces
        // the default, which is the only way component-level health metrics appear.
        if (include == null || include.isEmpty()) include = List.of("*");
        if (exclude == null || exclude.isEmpty()) exclude = List.of("graphdb_repo_health_component*");

        Map<PrometheusFormatField, Object> metrics = new HashMap<>();

        try {
            final SemanticLocation location = dataManagement.getCurrentLocationOrThrow();
            RepositoryManager man = location.sesameManager();
            // Per-repository metrics need the GraphDB manager's state map. Any other manager skips
            // straight to the global sections.
            if (man instanceof GraphDBRepositoryManager) {
                final GraphDBRepositoryManager gdbMan = ((GraphDBRepositoryManager) man);
                Map<String, GraphDBRepositoryManager.RepositoryState> map = gdbMan.getRepositoryIDsWithState();
                map.forEach((id, state) -> {
                    // Ontop and FedX repositories produce no per-repository metrics at all, not
                    // even storage size.
                    String repoType = getRepositoryTypeFromConfig(location, id);
                    boolean isRunning = GraphDBRepositoryManager.RepositoryState.RUNNING.equals(state);
                    if ("".equals(repoType)) {
                        final CompositeHealthCheck healthStat;
                        // Running repositories execute their real health check. Stopped ones get
                        // the synthetic state-only check built by the two-argument overload.
                        if (isRunning) {
                            Repository repository = gdbMan.getRepository(id);
                            healthStat = getHealthCheckForRepository(repository);
                            CompositeHealthResult result = healthStat.execute();

                            // Overall repo_health is the color of the worst component
                            final HealthResult.Status[] statusOveral = {HealthResult.Status.GREEN};

                            // The declared type is already CompositeHealthResult, so this test
                            // only guards against a null result.
                            if (result instanceof CompositeHealthResult) {
                                // the "write-availability" component is skipped
                                result.getComponents().forEach(item -> {
                                    // apply also visits nested components, so each sub-component
                                    // gets its own labelled metric. The name filter skips only the
                                    // write-availability node itself; any children it has are
                                    // still visited and recorded.
                                    apply(item, (r) -> {
                                        String component = r.getName();
                                        if (!component.equals("write-availability")) {
                                            HealthResult.Status st = r.getStatus();
                                            // A status replaces the running overall value only
                                            // when its enum ordinal is lower. With no components,
                                            // the overall value stays GREEN.
                                            if (st.ordinal() < statusOveral[0].ordinal())
                                                statusOveral[0] = st;

                                            String status = st.toString();

                                            // GREEN, YELLOW and RED map to 2, 1 and 0, and any
                                            // other status name maps to -1, matching the help
                                            // text.
                                            String statusValue = "GREEN".equals(status) ? "2" : "YELLOW".equals(status) ? "1" : "RED".equals(status) ? "0" : "-1";
                                            metrics.put(
                                                new PrometheusFormatField("graphdb_repo_health_component", PrometheusMetricType.GAUGE,
                                                        "GraphDB active repository/component health status (green=2, yellow=1, red=0, unknown=-1).", decorationToStringVararg("repo", id, "name", component)),
                                                statusValue
                                            );
                                        }
                                    });
                                });
                            }

                            String overallStatus = statusOveral[0].toString();
                            String overallStatusValue = "GREEN".equals(overallStatus) ? "2" : "YELLOW".equals(overallStatus) ? "1" : "RED".equals(overallStatus) ? "0" : "-1";
                            metrics.put(
                                new PrometheusFormatField("graphdb_repo_health", PrometheusMetricType.GAUGE,
                                        "GraphDB overall repository's health status (green=2, yellow=1, red=0, unknown=-1).", decorationToStringVararg("repo", id)),
                                overallStatusValue
                            );
                            // repository monitor statistics, labelled with the repository id
                            try {
                                Map<PrometheusFormatField, Object> statMap = new HashMap<>();
                                // Each statistic is relabelled with the repository ID, and its
                                // type string is upper-cased to find the PrometheusMetricType
                                // constant. Any failure is swallowed below, so the repository
                                // still keeps its health metrics.
                                fillRepositoryMonitorStatisticsBean(id).fillPrometheusFileds(statMap);
                                statMap.forEach((k, v) ->
                                    metrics.put(
                                        new PrometheusFormatField(k.getPrometheusField(), PrometheusMetricType.valueOf(k.getPrometheusType().toUpperCase()), k.getPrometheusHelp(), decorationToStringVararg("repo", id)),
                                        v
                                    )
                                );
                            }
                            catch (Exception e) {}
                        }
                        else {

                            // Same scoring and component metrics as the running branch, but no
                            // MBean statistics are read for a stopped repository.
                            healthStat = getHealthCheckForRepository(id, state);
                            CompositeHealthResult result = healthStat.execute();
                            // Overall repo_health is the color of the worst component
                            final HealthResult.Status[] statusOveral = {HealthResult.Status.GREEN};
                            if (result instanceof CompositeHealthResult) {
                                // the "write-availability" component is skipped
                                result.getComponents().forEach(item -> {
                                    apply(item, (r) -> {
                                        String component = r.getName();
                                        if (!component.equals("write-availability")) {
                                            HealthResult.Status st = r.getStatus();
                                            if (st.ordinal() < statusOveral[0].ordinal())
                                                statusOveral[0] = st;

                                            String status = st.toString();

                                            String statusValue = "GREEN".equals(status) ? "2" : "YELLOW".equals(status) ? "1" : "RED".equals(status) ? "0" : "-1";
                                            metrics.put(
                                                new PrometheusFormatField("graphdb_repo_health_component", PrometheusMetricType.GAUGE,
                                                            "GraphDB active repository/component health status (green=2, yellow=1, red=0, unknown=-1).", decorationToStringVararg("repo", id, "name", component)),
                                                statusValue
                                            );
                                        }
                                    });
                                });
                            }
                            String overallStatus = statusOveral[0].toString();
                            String overallStatusValue = "GREEN".equals(overallStatus) ? "2" : "YELLOW".equals(overallStatus) ? "1" : "RED".equals(overallStatus) ? "0" : "-1";
                            metrics.put(
                                new PrometheusFormatField("graphdb_repo_health", PrometheusMetricType.GAUGE,
                                        "GraphDB overall repository's health status (green=2, yellow=1, red=0, unknown=-1).", decorationToStringVararg("repo", id)),
                                overallStatusValue
                            );
                        }

                        // storage size and persisted statement/entity counts
                        long epsize = 0;
                        // Reported for running and stopped repositories alike, because it only
                        // measures the repository's directory on disk.
                        File dataDir = gdbMan.getRepositoryDir(id);
                        long size = new SizeFilter(dataDir).get();
                        metrics.put(
                            new PrometheusFormatField("graphdb_repo_storage_size", PrometheusMetricType.GAUGE,
                                    "Repository storage folder size.", decorationToStringVararg("repo", id)),
                            size
                        );

                        // The inferred count is derived: 1000 total and 700 explicit statements
                        // give 300. The entity count is kept in epsize for the stopped-repository
                        // statistics below and stays 0 when no persisted state is readable.
                        Optional<PersistedRepositoryState> persisted = PersistedRepositoryState.read(dataDir);
                        if (persisted.isPresent()) {
                            PersistedRepositoryState persistedState = persisted.get();
                            long explicit = persistedState.getNumberOfExplicitStatements();
                            long total = persistedState.getNumberOfStatements();
                            epsize = persistedState.getNumberOfEntities();
                            metrics.put(
                                new PrometheusFormatField("graphdb_repo_statements_explicit", PrometheusMetricType.GAUGE,
                                        "Repository's number of explicit statements.", decorationToStringVararg("repo", id)),
                                explicit
                            );
                            metrics.put(
                                new PrometheusFormatField("graphdb_repo_statements_total", PrometheusMetricType.GAUGE,
                                        "Repository's number of all statements.", decorationToStringVararg("repo", id)),
                                total
                            );
                            metrics.put(
                                new PrometheusFormatField("graphdb_repo_statements_inferred", PrometheusMetricType.GAUGE,
                                        "Repository's number of inferred statements.", decorationToStringVararg("repo", id)),
                                total - explicit
                            );
                        }
                        else {
                            logger.debug("No readable owlim.properties for repository {}, skipping its persisted metrics", id);
                        }

                        // Stopped repositories get the same statistic names as running ones, with
                        // every value zero except the entity pool size taken from persisted state.
                        if ( ! isRunning) {
                            Map<PrometheusFormatField, Object> statMap = new HashMap<>();
                            RepositoryMonitorStatisticsBean repositoryMonitorStatisticsBean = new RepositoryMonitorStatisticsBean();

                            repositoryMonitorStatisticsBean.setQueries(new QueryStatistics(0, 0));
                            repositoryMonitorStatisticsBean.setActiveTransactions(0L);
                            repositoryMonitorStatisticsBean.setOpenConnections(0L);
                            repositoryMonitorStatisticsBean.setEntityPool(new EntityPoolStatistics(0, 0, epsize));
                            repositoryMonitorStatisticsBean.fillPrometheusFileds(statMap);

                            statMap.forEach((k, v) ->
                                metrics.put(
                                    new PrometheusFormatField(k.getPrometheusField(), PrometheusMetricType.valueOf(k.getPrometheusType().toUpperCase()), k.getPrometheusHelp(), decorationToStringVararg("repo", id)),
                                    v
                                )
                            );

                        }

                    }

                });
            }

            // The global sections write into the same map after the repository loop. An
            // IllegalStateException raised earlier skips them.
            ResourceUsage resourceUsage = fillResourceUsage();
            resourceUsage.fillPrometheusFileds(metrics);

            LicenseStatistics licenseDaysLeft = fillLicenseStatistics();
            licenseDaysLeft.fillPrometheusFileds(metrics);

            GlobalPageCacheStatistics cacheStatistics = fillGlobalPageCacheStatistics();
            cacheStatistics.fillPrometheusFileds(metrics);


            // May be null when no cluster is configured; the whole node section below is then
            // skipped.
            GraphDBReplicationCluster cluster = location.getReplicationCluster();


            // Builds a NAME:ordinal list over every StatusResponse.Status constant. It is appended
            // to the state metric's help text so the numeric value can be mapped back to a status
            // name.
            String statusComment = ""; for (StatusResponse.Status s : StatusResponse.Status.values()) {
                if ( ! statusComment.isEmpty())
                    statusComment += ",";

                statusComment = statusComment + s + ":" + s.ordinal();
            }

            if (cluster != null) {
                StatusResponse statusResponse = cluster.getNodeStatus();

                if (statusResponse != null) {
                    String prefix = "graphdb_cluster_node_";
                    String role = "role";
                    String nodeState = "state";
                    String nodeTopology = "topology";
                    String term = "term";
                    String lastLogIndex = "last_log_index";
                    String lastLogTerm = "last_log_term";
                    String statusLabel = statusResponse.getStatus().toString();
                    // Primary is checked before secondary, giving 1, 2 or 0. The label at the next
                    // step uses the same order, so the value and the kind label always agree.
                    int topologyValue = statusResponse.getTopologyStatus().hasPrimaryStatus() ? 1 : statusResponse.getTopologyStatus().hasSecondaryStatus() ? 2 : 0;
                    String topologyState = statusResponse.getTopologyStatus().hasPrimaryStatus() ? "PRIMARY_NODE" : statusResponse.getTopologyStatus().hasSecondaryStatus()? "SECONDARY_NODE" : "UNKNOWN_NODE";
                    Map<String, String> syncMap = statusResponse.getSyncStatusMap();
                    // A node counts as leader when it reports a non-empty sync status map. A node
                    // is follower when it is not leader and not CANDIDATE. The role metric is then
                    // 1, 0, or -1 for a candidate.
                    boolean isLeader = syncMap != null && !syncMap.isEmpty();
                    boolean isFollower = !isLeader && !StatusResponse.Status.CANDIDATE.equals(statusResponse.getStatus());

                    metrics.put(
                        new PrometheusFormatField(prefix + role, PrometheusMetricType.GAUGE,
                                "GraphDB cluster node role LEADER:1, FOLLOWER:0 or OTHER:-1.", ""),
                        isLeader ? 1 : isFollower ? 0 : -1
                    );
                    // The value is the status constant's ordinal, and the kind label carries its
                    // name.
                    metrics.put(
                        new PrometheusFormatField(prefix + nodeState, PrometheusMetricType.GAUGE,
                                "GraphDB cluster node current status." + statusComment, decorationToStringVararg("kind", statusLabel)),
                        statusResponse.getStatus().ordinal()
                    );
                    metrics.put(
                        new PrometheusFormatField(prefix + term, PrometheusMetricType.GAUGE,
                                "Raft term reported by the node.", ""),
                        statusResponse.getTerm()
                    );
                    metrics.put(
                        new PrometheusFormatField(prefix + lastLogIndex, PrometheusMetricType.GAUGE,
                                "Last log index reported by the node.", ""),
                        statusResponse.getLastLogIndex()
                    );
                    metrics.put(
                        new PrometheusFormatField(prefix + lastLogTerm, PrometheusMetricType.GAUGE,
                                "Last log term reported by the node.", ""),
                        statusResponse.getLastLogTerm()
                    );
                    metrics.put(
                        new PrometheusFormatField(prefix + nodeTopology, PrometheusMetricType.GAUGE,
                                "Node's topology configuration (1: primary_node, 2: secondary_node or 0: unknown_node", decorationToStringVararg("kind", topologyState)),
                        topologyValue
                    );
                }
            }
        }
        catch (IllegalStateException e) {
          // no usable location; return whatever metrics were collected so far
        }

        // drop metrics not matching include or matching exclude, tested on field name plus labels
        Predicate<String> pred = processMatches(include).negate().or(processMatches(exclude));
        // The tested string is the field name followed by its labels, for example
        // graphdb_repo_health_component{repo="r1",name="x"}. The default prefix exclude removes
        // that metric but keeps graphdb_repo_health{repo="r1"}. Both predicates are non-null here
        // because of the defaults applied at the start.
        metrics.entrySet().removeIf(e -> pred.test(e.getKey().getPrometheusField() + e.getKey().getPrometheusLabels() ));

        return PrometheusFormatField.parse(metrics);
    }


    /**
     * Supports "*" for anything, "abc*" for a prefix, "*abc" for a suffix, "*abc*" for a
     * substring, and any other text for an exact match. A blank pattern matches nothing, and the
     * patterns are combined with OR. An empty list returns null. An exact pattern must include the
     * labels, so "graphdb_repo_health" alone never matches a labelled metric.
     */
    static Predicate<String> processMatches(List<String> patterns) {
        Predicate<String> pred = null;
        for (String s : patterns) {
            boolean  any = s.equals("*");
            Predicate<String> p;
            if (any) p = t -> true;
            else {
                boolean  start = s.startsWith("*");
                boolean  end   = s.endsWith("*");
                if ( ! start && end) {
                    String pattern = s.substring(0, s.length()-1);
                    p = t -> t.startsWith(pattern);
                }
                else if (start && ! end) {
                    String pattern = s.substring(1);
                    p = t -> t.endsWith(pattern);
                }
                else if (start) {
                    // A pattern of "**" leaves an empty middle, and contains("") then matches
                    // every string.
                    String pattern = s.substring(1, s.length()-1);
                    p = t -> t.contains(pattern);
                }
                else if (s.trim().isEmpty())      p = t -> false;
                else                              p = t -> t.equals(s);
            }

            if (pred == null)
                pred = p;
            else
                pred = pred.or(p);
        }
        return pred;
    }
}
