/*
 * Builds Jolokia read, write and exec requests and runs them against the Jolokia agent of a
 * location, which is either the current one or one passed in. The create methods turn a malformed
 * MBean name into a JolokiaFailureException. Both public execute overloads get a client through
 * getJ4pClient and pass it to the private overload, which maps client errors to
 * GraphDBWorkbenchException.
 */
package com.zenvatra.forest.jmx;

import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.management.MalformedObjectNameException;

import org.apache.http.HttpStatus;
import org.jolokia.client.J4pClient;
import org.jolokia.client.exception.J4pException;
import org.jolokia.client.exception.J4pRemoteException;
import org.jolokia.client.request.J4pExecRequest;
import org.jolokia.client.request.J4pReadRequest;
import org.jolokia.client.request.J4pRequest;
import org.jolokia.client.request.J4pResponse;
import org.jolokia.client.request.J4pWriteRequest;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class JMXClientProvider {

    @Autowired
    private SemanticDataManagement dataManagement;

    @Autowired
    private JolokiaAgentServlet agentServlet;

    /**
     * Each of the three factories below only wraps the request constructor. It converts the
     * MalformedObjectNameException raised for an object name that does not parse into a
     * JolokiaFailureException.
     */
    public J4pReadRequest createJ4pReadRequest(String pObjectName, String... pAttribute) throws JolokiaFailureException {
        try {
            return new J4pReadRequest(pObjectName, pAttribute);
        } catch (MalformedObjectNameException e) {
            throw new JolokiaFailureException(e);
        }
    }

    public J4pWriteRequest createJ4pWriteRequest(String pObjectName, String pAttribute, String pValue) throws JolokiaFailureException {
        try {
            return new J4pWriteRequest(pObjectName, pAttribute, pValue);
        } catch (MalformedObjectNameException e) {
            throw new JolokiaFailureException(e);
        }
    }

    public J4pExecRequest createJ4pExecRequest(String pMBeanName, String pOperation, Object ... pArgs) throws JolokiaFailureException {
        try {
            return new J4pExecRequest(pMBeanName, pOperation, pArgs);
        } catch (MalformedObjectNameException e) {
            throw new JolokiaFailureException(e);
        }
    }

    /**
     * Uses the current location from dataManagement; a null location fails inside getJ4pClient
     * with a NullPointerException rather than with the connection error below.
     */
    public <RESP extends J4pResponse<REQ>, REQ extends J4pRequest> RESP executeJ4pRequest(REQ request) throws GraphDBWorkbenchException {
        J4pClient j4pClient = getJ4pClient(dataManagement.getCurrentLocation());
        return executeJ4pRequest(j4pClient, request);
    }

    public <RESP extends J4pResponse<REQ>, REQ extends J4pRequest> RESP executeJ4pRequest(@Nonnull SemanticLocation location, REQ request) throws GraphDBWorkbenchException {
        return executeJ4pRequest(getJ4pClient(location), request);
    }

    private <RESP extends J4pResponse<REQ>, REQ extends J4pRequest> RESP executeJ4pRequest(J4pClient j4pClient, REQ request) throws GraphDBWorkbenchException {
        try {
            if (j4pClient == null) {
                throw new GraphDBWorkbenchException("Unable to connect to Jolokia.");
            } else {
                // Every request is sent with the HTTP GET method, whatever its type.
                return j4pClient.execute(request, "GET");
            }
        } catch (J4pException e) {
            if (e instanceof J4pRemoteException) {
                int status = ((J4pRemoteException) e).getStatus();
                // Statuses 403 and 409 are both reported as an authentication failure, and the
                // Jolokia exception is not attached as the cause; any other status or client error
                // keeps it as the cause.
                if (status == HttpStatus.SC_FORBIDDEN || status == HttpStatus.SC_CONFLICT) {
                    throw new GraphDBWorkbenchException("Error authenticating with Jolokia.");
                }
            }
            throw new GraphDBWorkbenchException("Unable to execute Jolokia request.", e);
        }
    }

    /**
     * Leaves client construction to the location and hands it the agent servlet, which can also
     * serve requests in-process through handleInternalRequest.
     */
    public J4pClient getJ4pClient(SemanticLocation location) {
        return location.getJolokiaClient(agentServlet);
    }

}
