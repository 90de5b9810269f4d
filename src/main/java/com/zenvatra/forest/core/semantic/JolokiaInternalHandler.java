/*
 * Declares one operation that answers an Apache HttpClient request with a response, possibly
 * throwing IOException.
 */
package com.zenvatra.forest.core.semantic;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface JolokiaInternalHandler {
	public HttpResponse handleInternalRequest(HttpUriRequest httpRequest)
			throws IOException;
}
