/*
 * Both public methods decide on SemanticLocation.isLocal. A local location runs the given callable
 * unchanged; a remote one goes through forward, which rebuilds the request against the location's
 * base URL and sends it with the location's HTTP client. The body is chosen in this order: a body
 * object wrapped in AltBodyHttpServletRequest is sent as JSON, a multipart request is rebuilt from
 * its parsed parts, and any other request with a body is streamed. Only the status, the
 * Content-Type headers and the body of the remote answer come back.
 */
package com.zenvatra.forest.core.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.graphdb.Config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Runs a request's call here when its location is local; for a remote location forwards the
 * request to the same path there, with the location's HTTP client, and hands back the answer.
 */
@Component
public class ProxyToRemoteSesame {
	/**
	 * Every forwarded request carries this header, set to the external URL of this instance.
	 */
	public static final String PROXIED_FROM_HEADER = "X-GraphDB-Proxied-From";
	/**
	 * Not forwarded: set by the HTTP client itself, the location's own credentials, or naming the
	 * remote location, which is local over there.
	 */
	private static final Set<String> LOCAL_HEADERS = Set.of("host", "content-length", "transfer-encoding",
		"connection", "authorization", "cookie", "x-graphdb-repository-location");

	/**
	 * Used only to turn a body object into JSON bytes for a remote location.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	public ResponseEntity<?> proxyToRemoteIfNeeded(HttpServletRequest request, HttpServletResponse response,
		SemanticLocation location, Callable<ResponseEntity<?>> localCall) throws Exception {
		// For a remote location the callable is never invoked.
		return location.isLocal() ? localCall.call() : forward(request, location);
	}

	/**
	 * As {@link #proxyToRemoteIfNeeded}, but a remote location gets the already parsed body as JSON.
	 */
	public ResponseEntity<?> proxyWithBodyToRemoteIfNeeded(Object body, HttpServletRequest request,
		HttpServletResponse response, SemanticLocation location, Callable<ResponseEntity<?>> localCall)
		throws Exception {
		return location.isLocal() ? localCall.call() : forward(new AltBodyHttpServletRequest(request, body), location);
	}

	private ResponseEntity<byte[]> forward(HttpServletRequest request, SemanticLocation location) throws IOException, ServletException {
		// Strips the context path, so with context "/graphdb" the URI "/graphdb/rest/x" becomes
		// "/rest/x", and the same path is then called at the remote location.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		RequestBuilder forwarded = RequestBuilder.create(request.getMethod()).setUri(StringUtils.removeEnd(
			location.getLocation(), "/") + path + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
		for (String name : Collections.list(request.getHeaderNames())) {
			// Header names are case-insensitive, so they are lower-cased before the lookup in
			// LOCAL_HEADERS.
			if (!LOCAL_HEADERS.contains(name.toLowerCase())) {
				// Each value of a repeated header is added, so none are lost.
				Collections.list(request.getHeaders(name)).forEach(value -> forwarded.addHeader(name, value));
			}
		}
		// setHeader replaces any value the client sent under the same name, which the loop above
		// would otherwise have copied.
		forwarded.setHeader(PROXIED_FROM_HEADER, Config.getExternalUrl(request.getHeader("Referer"),
			request.getScheme(), request.getServerName(), request.getServerPort()));
		// Only proxyWithBodyToRemoteIfNeeded creates this wrapper, so only that path sends JSON
		// from an object.
		if (request instanceof AltBodyHttpServletRequest withBody) {
			forwarded.setEntity(new ByteArrayEntity(objectMapper.writeValueAsBytes(withBody.getBodyObject()),
				ContentType.APPLICATION_JSON));
		} else if (StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/")) {
			// the body was read already into the parts the handler takes; they are sent anew
			MultipartEntityBuilder parts = MultipartEntityBuilder.create();
			for (Part part : request.getParts()) {
				parts.addBinaryBody(part.getName(), part.getInputStream(), part.getContentType() == null
					? ContentType.DEFAULT_BINARY : ContentType.parse(part.getContentType()), part.getSubmittedFileName());
			}
			// The incoming Content-Type holds the old boundary, which does not match the rebuilt
			// body, so it is removed and the entity's own header is used.
			forwarded.removeHeaders(HttpHeaders.CONTENT_TYPE);
			forwarded.setEntity(parts.build());
		} else if (request.getContentLengthLong() != 0) {
			// The servlet API returns -1 for an unknown length, so such a body is still sent,
			// streamed with length -1; only a declared length of 0 sends no entity.
			forwarded.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLengthLong()));
		}
		// The answer is closed after its body has been read into the array, so the returned entity
		// does not depend on the connection.
		try (CloseableHttpResponse answer = location.getHttpClient().execute(forwarded.build())) {
			HttpHeaders headers = new HttpHeaders();
			// Only Content-Type is copied; any other headers of the remote answer, such as
			// cookies, are dropped.
			for (Header header : answer.getHeaders("Content-Type")) {
				headers.add(header.getName(), header.getValue());
			}
			// An answer without an entity gives a null body with the remote status.
			byte[] body = answer.getEntity() == null ? null : EntityUtils.toByteArray(answer.getEntity());
			return new ResponseEntity<>(body, headers, answer.getStatusLine().getStatusCode());
		}
	}
}
