/*
 * Reports the status of backup and recovery operations, as text or as an object depending on the
 * request. MonitoringService reads the request to decide whether Prometheus format is wanted. The
 * matching getter is wrapped in a supplier and passed to ProxyToRemoteSesame along with the
 * semantic location, and its result is returned. Any exception becomes a 503 response carrying the
 * exception message.
 */
package com.zenvatra.forest.jmx.rest;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import com.zenvatra.forest.core.proxy.ProxyToRemoteSesame;
import com.zenvatra.forest.core.semantic.SemanticLocation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import io.swagger.v3.oas.annotations.Hidden;

@RequestMapping({"/rest/monitor/backup"})
@Controller
@Api(value = "13:recovery-monitor")
public class BackupMonitorController {
    // Holds the same path as the class-level request mapping.
    public static final String MAPPING = "/rest/monitor/backup";
    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private ProxyToRemoteSesame proxyToRemoteSesame;

    // Answers OPTIONS for any path below the mapping with an empty body, and it is hidden from the
    // API docs.
    @Hidden
    @RequestMapping(value = "/**", method = RequestMethod.OPTIONS)
    public void fakeMeSomeOptions() { }

    @ApiOperation(value = "Track backup operations")
    @RequestMapping(method = RequestMethod.GET, produces = {TEXT_PLAIN_VALUE, APPLICATION_JSON_VALUE})
    public ResponseEntity<?> getBackupOperation(HttpServletRequest request, HttpServletResponse response) {
        try {
            SemanticLocation semanticLocation = monitoringService.getSemanticLocation();
            // If this is true, the body is the string from getBackupRecoveryOperationString, which
            // suits TEXT_PLAIN in produces. Otherwise the body is the operation object, sent as
            // JSON.
            if (monitoringService.shouldReturnPrometheusFormat(request)) {
                return proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, semanticLocation,
                        () -> new ResponseEntity<>(monitoringService.getBackupRecoveryOperationString(), HttpStatus.OK));
            } else {
                return proxyToRemoteSesame.proxyToRemoteIfNeeded(request, response, semanticLocation,
                        () -> new ResponseEntity<>(monitoringService.getBackupRecoveryOperation(), HttpStatus.OK));
            }
        } catch (Exception exception) {
            // Exceptions of every type, including those from proxying, end up here as 503
            // responses.
            return new ResponseEntity<>(exception.getMessage(), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }
}
