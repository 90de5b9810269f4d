/*
 * Serves the list of active operations for one repository as JSON. MonitoringService first decides
 * whether the answer is simply empty. If it is not, ProxyToRemoteSesame gets the request, the
 * response, the semantic location and a supplier that builds the operations bean, and its result
 * is returned as the response. An IllegalStateException on this path becomes a 503 response whose
 * body is the exception message.
 */
package com.zenvatra.forest.jmx.rest;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.zenvatra.forest.core.proxy.ProxyToRemoteSesame;
import com.zenvatra.forest.core.semantic.SemanticLocation;

import java.util.Collections;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import io.swagger.v3.oas.annotations.Hidden;

@RequestMapping({"/rest/monitor"})
@Controller
public class ActiveOperationsMonitorController {
    // Holds the same path as the class-level request mapping.
    public static final String MAPPING = "/rest/monitor";
    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private ProxyToRemoteSesame proxyToRemoteSesame;

    public static final String REPOSITORY_ID_NAME = "repositoryID";
    // Evaluates to "/{repositoryID}/operations", and the placeholder binds by name to the
    // repositoryID parameter.
    public static final String REPOSITORY_ID_PATH_STRING = "/{" + REPOSITORY_ID_NAME + "}/operations";

    // Answers OPTIONS for every path below the mapping with an empty body, and @Hidden keeps it
    // out of the OpenAPI docs.
    @Hidden
    @RequestMapping(value = "/**", method = RequestMethod.OPTIONS)
    public void fakeMeSomeOptions() { }

    @Hidden
    @RequestMapping(value = REPOSITORY_ID_PATH_STRING, method = RequestMethod.GET, produces = {APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getActiveOperations(HttpServletRequest request, @PathVariable String repositoryID, HttpServletResponse response)
            throws Exception {
        try {
            SemanticLocation semanticLocation = monitoringService.getSemanticLocation();
            // Checked before proxying, so an empty-result case returns an empty JSON list with 200
            // and never calls ProxyToRemoteSesame.
            if (monitoringService.shouldReturnEmptyResult(monitoringService.getSemanticLocation(), repositoryID)) {
                return new ResponseEntity<>(Collections.emptyList(), HttpStatus.OK);
            } else {
                return proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, semanticLocation,
                        () -> {
                            // The supplier repeats the check, so whenever it runs it chooses
                            // afresh between the empty list and the bean.
                            if (monitoringService.shouldReturnEmptyResult(monitoringService.getSemanticLocation(), repositoryID)) {
                                return new ResponseEntity<>(Collections.emptyList(), HttpStatus.OK);
                            } else {
                                return new ResponseEntity<>(monitoringService.getActiveOperationsBean(repositoryID),
                                        HttpStatus.OK);
                            }
                        });
            }
        } catch (IllegalStateException exception) {
            // Only IllegalStateException is mapped here; other exceptions leave through the throws
            // clause.
            return new ResponseEntity<>(exception.getMessage(), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }
}
