/*
 * The constructor reads everything up front: the entity body into a byte array and the query
 * parameters into an insertion-ordered map from each name to all its values. Every other answer
 * comes from the HttpClient request or its URI. The wrapped request is a proxy whose every method
 * throws UnsupportedOperationException with the method's name, so calling a servlet method not
 * overridden here fails with that name instead of returning a value.
 */
package com.zenvatra.forest.core.semantic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * An HttpClient request seen as a servlet request, so that the Jolokia agent can answer it inside
 * this process. The request URI's first path segment is the servlet path (e.g. "/jolokia"); the
 * rest is the path info. Servlet features the agent does not use are not supported.
 */
public class JolokiaHttpServletRequest extends HttpServletRequestWrapper {
	private final HttpUriRequest request;
	private final URI uri;
	private final byte[] body;
	private final Map<String, String[]> parameters = new LinkedHashMap<>();

	public JolokiaHttpServletRequest(HttpUriRequest request) throws IOException {
		// The wrapper needs a non-null request to delegate to; this proxy makes any delegated call
		// throw.
		super((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
			new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
				throw new UnsupportedOperationException(method.getName());
			}));
		this.request = request;
		this.uri = request.getURI();
		HttpEntity entity = request instanceof HttpEntityEnclosingRequest enclosing ? enclosing.getEntity() : null;
		// Reading the body into memory lets getInputStream be called more than once, and each call
		// starts at the first byte; a request with no entity gives an empty body.
		this.body = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
		// Parses the URI's query, so "?a=1&a=2&b" gives a to ["1", "2"] and b to [null].
		for (NameValuePair pair : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
			String[] values = parameters.getOrDefault(pair.getName(), new String[0]);
			// Grows the array by one for each repeated name, keeping the values in query order.
			String[] added = Arrays.copyOf(values, values.length + 1);
			added[values.length] = pair.getValue();
			parameters.put(pair.getName(), added);
		}
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getScheme() {
		return uri.getScheme();
	}

	@Override
	public String getRequestURI() {
		// Uses the raw path, keeping percent-encoding as a servlet request URI does, while the
		// servlet path and path info below use the decoded path.
		return uri.getRawPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
	}

	@Override
	public String getQueryString() {
		return uri.getRawQuery();
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getServletPath() {
		String path = uri.getPath();
		// For "/jolokia/read/java.lang:type=Memory" the servlet path is "/jolokia" and the path
		// info is "/read/java.lang:type=Memory"; for "/jolokia" alone the servlet path is the
		// whole path and the path info is null.
		int end = path.indexOf('/', 1);
		return end < 0 ? path : path.substring(0, end);
	}

	@Override
	public String getPathInfo() {
		String path = uri.getPath();
		int end = path.indexOf('/', 1);
		return end < 0 ? null : path.substring(end);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// Returns the first value only; a name given without "=" also yields null here.
		return values != null ? values[0] : null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		// Returns null for a name that is absent from the query.
		return parameters.get(name);
	}

	@Override
	public String getHeader(String name) {
		Header header = request.getFirstHeader(name);
		return header != null ? header.getValue() : null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(Arrays.stream(request.getHeaders(name)).map(Header::getValue).toList());
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// A name appears once for each header it occurs in, so two Accept headers give "Accept"
		// twice.
		return Collections.enumeration(Arrays.stream(request.getAllHeaders()).map(Header::getName).toList());
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public String getCharacterEncoding() {
		String contentType = getContentType();
		// Returns null when there is no Content-Type or when it has no charset, as in
		// "application/json".
		return contentType == null || ContentType.parse(contentType).getCharset() == null ? null
			: ContentType.parse(contentType).getCharset().name();
	}

	@Override
	public ServletInputStream getInputStream() {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// Reports finished once no bytes are left, so an empty body is finished at once.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				// Always ready, since the whole body is already in memory.
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Asynchronous reading is not supported.
				throw new UnsupportedOperationException("setReadListener");
			}
		};
	}

	/**
	 * The request comes from this process.
	 */
	@Override
	public String getRemoteAddr() {
		return "127.0.0.1";
	}

	@Override
	public String getRemoteHost() {
		return "localhost";
	}

	@Override
	public Object getAttribute(String name) {
		// There are no request attributes, so every name gives null.
		return null;
	}

	@Override
	public String getAuthType() {
		// Returns null, as for a request that was not authenticated.
		return null;
	}
}
