/*
 * Serves Jolokia JMX requests both from the servlet container and in-process, and chooses the
 * access policy the agent enforces. handleRequest dispatches container requests by HTTP method.
 * handleInternalRequest wraps an Apache HttpClient request in servlet request and response
 * adapters, runs the same doGet or doPost handlers and converts the buffered result back.
 * createRestrictor, called by the base servlet, fills in the policy location when none is
 * configured, preferring jolokia-access.xml in the configuration directory and falling back to the
 * bundled default.
 */
package com.zenvatra.forest.jmx;

import com.zenvatra.forest.core.semantic.JolokiaHttpServletRequest;
import com.zenvatra.forest.core.semantic.JolokiaHttpServletResponse;
import com.zenvatra.forest.core.semantic.JolokiaInternalHandler;
import com.zenvatra.graphdb.Config;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.jolokia.server.core.config.ConfigKey;
import org.jolokia.server.core.config.Configuration;
import org.jolokia.server.core.config.StaticConfiguration;
import org.jolokia.server.core.http.AgentServlet;
import org.jolokia.server.core.service.api.LogHandler;
import org.jolokia.server.core.service.api.Restrictor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.HttpRequestHandler;

/**
 * Wraps the AgentServlet so that the restrictor policy is read from the GraphDB conf directory,
 * falling back to the bundled default policy.
 */
@Component("jolokia-agent")
public class JolokiaAgentServlet extends AgentServlet implements JolokiaInternalHandler, HttpRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(JolokiaAgentServlet.class);

    /**
     * Bundled policy, used when the configuration directory has no usable policy file or the
     * chosen policy cannot be loaded.
     */
    public static final String DEFAULT_POLICY = "classpath:/META-INF/jolokia-access.xml";

    @Override
    public HttpResponse handleInternalRequest(HttpUriRequest request) throws IOException {
        // Only GET and POST can be mapped onto the agent's handlers here; any other request type
        // fails before the adapters are built.
        if (!(request instanceof HttpGet) && !(request instanceof HttpPost)) {
            throw new IllegalStateException("Unsupported request method");
        }

        JolokiaHttpServletRequest jolokiaRequest = new JolokiaHttpServletRequest(request);
        JolokiaHttpServletResponse jolokiaResponse = new JolokiaHttpServletResponse();

        if (request instanceof HttpGet) {
            doGet(jolokiaRequest, jolokiaResponse);
        } else {
            doPost(jolokiaRequest, jolokiaResponse);
        }
        return jolokiaResponse.toHttpResponse();
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A method name outside these seven matches no case, so nothing is written to the
        // response.
        switch (request.getMethod()) {
            case "GET":
                doGet(request, response);
                break;

            case "POST":
                doPost(request, response);
                break;

            case "OPTIONS":
                doOptions(request, response);
                break;

            case "HEAD":
                doHead(request, response);
                break;

            case "PUT":
                doPut(request, response);
                break;

            case "DELETE":
                doDelete(request, response);
                break;

            case "TRACE":
                doTrace(request, response);
                break;
        }
    }

    @Override
    protected Restrictor createRestrictor(Configuration config, LogHandler logHandler) {
        // An explicitly configured policy location is left untouched at this step.
        if (!config.containsKey(ConfigKey.POLICY_LOCATION)) {
            String location = getLocation();
            if (isLocationValid(location)) {
                logger.debug("Using Jolokia policy graphdb.home.conf location {} for servlet", location);
                setPolicyLocation(config, location);
            } else {
                logger.warn("Missing jolokia-access.xml in graphdb.home.conf location {} for servlet, switching to default policy",
                        Config.getConfDirectory());
                setPolicyLocation(config, DEFAULT_POLICY);
            }
        }
        // If loading fails, the location is replaced by the default and the restrictor is built
        // again, even when the failing location was configured explicitly; a failure on this
        // second attempt propagates to the caller.
        try {
            return super.createRestrictor(config, logHandler);
        } catch (Exception e) {
            logger.error("Could not set jolokia-access.xml from graphdb.home.conf directory {} , switching to default policy",
                    Config.getConfDirectory());
            setPolicyLocation(config, DEFAULT_POLICY);
            return super.createRestrictor(config, logHandler);
        }
    }

    private String getLocation() {
        // Avoids a doubled separator: a directory of /opt/conf/ or /opt/conf both yield
        // file:/opt/conf/jolokia-access.xml.
        if(Config.getConfDirectory().endsWith(File.separator)) {
            return "file:" + Config.getConfDirectory() + "jolokia-access.xml";
        } else {
            return "file:" + Config.getConfDirectory() + File.separator + "jolokia-access.xml";
        }
    }

    /**
     * Merges a one-entry configuration holding only the policy location into the existing one;
     * because of the cast, config must be a StaticConfiguration or a ClassCastException results.
     */
    private void setPolicyLocation(Configuration config, String location) {
        Map<String, String> policyLocationMap = new HashMap<>();
        policyLocationMap.put(ConfigKey.POLICY_LOCATION.getKeyValue(), location);
        ((StaticConfiguration) config).update(new StaticConfiguration(policyLocationMap));
    }

    /**
     * Takes the path part of the file: URL and accepts it only if it names an existing regular
     * file; a string that does not parse as a URL counts as invalid.
     */
    private boolean isLocationValid(String location) {
        try {
            URL docUrl = new URL(location);
            File policyFile = new File(docUrl.getFile());
            return policyFile.exists() && policyFile.isFile();
        } catch (MalformedURLException e) {
            return false;
        }
    }

}
