/*
 * Exposes the query monitor of a repository over REST: listing tracked queries and updates,
 * counting them, stopping one by id or alias, and downloading a query's full SPARQL text. Each
 * handler first checks that the repository's RDF4J repository is initialized. It then reads an
 * attribute of, or invokes an operation on, that repository's RepositoryMonitor MBean through
 * JMXClientProvider. The list handler turns each JSON record into a
 * RepositoryMonitorTrackRecordBean with BeanUtils, using a converter that also handles enum
 * properties.
 */
package com.zenvatra.forest.jmx.rest;

import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.jmx.JMXClientProvider;
import com.zenvatra.forest.jmx.domain.RepositoryMonitorTrackRecordBean;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.jolokia.client.request.J4pExecRequest;
import org.jolokia.client.request.J4pReadResponse;
import org.jolokia.client.request.J4pResponse;
import org.json.simple.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping(RestQueryMonitorController.MAPPING)
@Controller
public class RestQueryMonitorController {

    public static final String MAPPING = "/rest/monitor/query";

    @Autowired
    private JMXClientProvider jMXClientProvider;

    @Autowired
    private SemanticDataManagement dataManagement;

    /**
     * Extends the stock converter so that enum properties such as state and type are set from
     * their constant names with Enum.valueOf. An unknown name throws an IllegalArgumentException,
     * and other types go through the default conversion.
     */
    private BeanUtilsBean beanUtilsBean = new BeanUtilsBean(new ConvertUtilsBean() {
        @Override
        public Object convert(String value, Class clazz) {
            if (clazz.isEnum()) {
                return Enum.valueOf(clazz, value);
            }
            return super.convert(value, clazz);
        }
    });

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<RepositoryMonitorTrackRecordBean>> get()
            throws GraphDBWorkbenchException, InvocationTargetException, IllegalAccessException, IOException {
        SemanticRepository currentRepository = dataManagement.getCurrentRepositoryOrThrow();

        Repository rdf4jRepository = currentRepository.getRepository();
        // An uninitialized repository gets an empty list with status 200 rather than an error.
        if (!rdf4jRepository.isInitialized()) {
            return new ResponseEntity<>(Collections.emptyList(), HttpStatus.OK);
        }
        if (!currentRepository.isLocal()) {
            // open a connection to the remote repository before reading its monitor
            try (RepositoryConnection connection = currentRepository.getConnection()) {
                // The size result is discarded; the call only exercises the connection.
                connection.size();
            }
        }

        J4pReadResponse jmxResponse = jMXClientProvider.executeJ4pRequest(
                jMXClientProvider.createJ4pReadRequest(
                        getBeanNameForRepo(currentRepository.getRepositoryID()),
                        "TrackRecords"));
        List<RepositoryMonitorTrackRecordBean> queries = new LinkedList<>();
        // The TrackRecords value is a JSON array of objects keyed by property name; each object
        // becomes one bean, and the list keeps the order the monitor returned.
        for (Object data : (JSONArray) jmxResponse.asJSONObject().get("value")) {
            RepositoryMonitorTrackRecordBean trackedQuery = new RepositoryMonitorTrackRecordBean();
            // populate copies each map entry onto the matching bean property; msSinceCreated goes
            // through its setter, which also fills humanLifetime.
            beanUtilsBean.populate(trackedQuery, (Map<String, ? extends Object>) data);
            queries.add(trackedQuery);
        }

        return new ResponseEntity<>(queries, HttpStatus.OK);
    }

    @RequestMapping(value = "/count")
    public ResponseEntity<Long> getCount()
            throws GraphDBWorkbenchException, IOException {
        SemanticRepository currentRepository = dataManagement.getCurrentRepositoryOrThrow();

        Repository rdf4jRepository = currentRepository.getRepository();
        if (!rdf4jRepository.isInitialized()) {
            // An uninitialized repository reports a count of 0.
            return new ResponseEntity<>(0L, HttpStatus.OK);
        }
        if (!currentRepository.isLocal()) {
            // open a connection to the remote repository before reading its monitor
            try (RepositoryConnection connection = currentRepository.getConnection()) {
                connection.size();
            }
        }
        J4pReadResponse jmxResponse = jMXClientProvider.executeJ4pRequest(
                jMXClientProvider.createJ4pReadRequest(
                        getBeanNameForRepo(currentRepository.getRepositoryID()),
                        "TrackRecordsNumber"));

        // There is no null check, so a missing value gives a null body with status 200.
        return new ResponseEntity<>((Long) jmxResponse.asJSONObject().get("value"), HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.DELETE, params = "queryId")
    public ResponseEntity<?> stop(@RequestParam(value = "queryId") String queryId) throws
            GraphDBWorkbenchException {
        SemanticRepository currentRepository = dataManagement.getCurrentRepositoryOrThrow();

        Repository rdf4jRepository = currentRepository.getRepository();
        // Unlike the read handlers, stopping on an uninitialized repository is an error. The
        // operation's result is ignored, and any call that returns normally answers 200.
        if (!rdf4jRepository.isInitialized()) {
            throw new GraphDBWorkbenchException("Repository not initialised yet.");
        }
        jMXClientProvider.executeJ4pRequest(
                jMXClientProvider.createJ4pExecRequest(
                        getBeanNameForRepo(currentRepository.getRepositoryID()),
                        "requestStop",
                        queryId));

        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Spring picks this handler over stop by which request parameter is present; the alias goes to
     * requestStopByAlias.
     */
    @RequestMapping(method = RequestMethod.DELETE, params = "queryAlias")
    public ResponseEntity<?> stopByAlias(@RequestParam(value = "queryAlias") String queryAlias) throws
            GraphDBWorkbenchException {
        SemanticRepository currentRepository = dataManagement.getCurrentRepositoryOrThrow();

        Repository rdf4jRepository = currentRepository.getRepository();
        if (!rdf4jRepository.isInitialized()) {
            throw new GraphDBWorkbenchException("Repository not initialised yet.");
        }
        jMXClientProvider.executeJ4pRequest(
                jMXClientProvider.createJ4pExecRequest(
                        getBeanNameForRepo(currentRepository.getRepositoryID()),
                        "requestStopByAlias",
                        queryAlias));

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void downloadQuery(HttpServletResponse response, @RequestParam("queryId") String queryId,
            @RequestParam("repository") String repositoryId,
            @RequestParam(value = "filename", defaultValue = "query.rq") String filename) throws
            GraphDBWorkbenchException, IOException {
        // Unlike the other handlers, this one uses the repository named by the request parameter
        // within the current location, not the current repository.
        SemanticRepository currentRepository = dataManagement.getCurrentLocationOrThrow().getRepository(repositoryId);

        Repository rdf4jRepository = currentRepository.getRepository();
        if (!rdf4jRepository.isInitialized()) {
            throw new GraphDBWorkbenchException("Repository not initialised yet.");
        }
        J4pResponse<J4pExecRequest> j4response = jMXClientProvider.executeJ4pRequest(
                jMXClientProvider.createJ4pExecRequest(
                        getBeanNameForRepo(currentRepository.getRepositoryID()),
                        "getFullSparqlString", queryId));
        String query = j4response.getValue();

        // A null or empty result and the monitor's expiry marker both end in a 404; otherwise the
        // text is streamed as a SPARQL attachment.
        if(!StringUtils.isEmpty(query) && !"# Operation expired".equals(query)) {
            response.setContentType("application/sparql-query");
            // Double quotes in the file name become underscores so they cannot end the quoted
            // value: my"q.rq is sent as my_q.rq.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "_") + "\"");
            try(OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream())) {
                osw.write(query);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Query or update with id " + queryId + " not found. It might have already expired.");
        }
    }

    /**
     * ObjectName.quote wraps the id in quotes and escapes special characters, so commas or colons
     * in an id cannot split the key list. For example, repo1 gives
     * com.zenvatra:type=RepositoryMonitor,name="repo1".
     */
    private String getBeanNameForRepo(String repositoryId) {
        return "com.zenvatra:type=RepositoryMonitor,name=" + ObjectName.quote(repositoryId);
    }
}
