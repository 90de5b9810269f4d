/*
 * Records a servlet's status, headers, content type, encoding and output in fields and an
 * in-memory buffer; toHttpResponse then turns them into an HttpClient response once writing is
 * done. Any servlet method not overridden here reaches a proxy delegate that throws
 * UnsupportedOperationException naming the method.
 */
package com.zenvatra.forest.core.semantic;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;

/**
 * Captures what the Jolokia agent writes to a servlet response and hands it back as an HttpClient
 * response. Servlet features the agent does not use are not supported.
 */
public class JolokiaHttpServletResponse extends HttpServletResponseWrapper {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * One value per name: setting a header again replaces it, and the response gets the headers in
	 * the order they were first set.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();
	/**
	 * Stays 200 unless setStatus is called.
	 */
	private int status = SC_OK;
	private String contentType;
	private String characterEncoding;

	/**
	 * The wrapper needs a non-null delegate; this proxy answers every call by throwing, so
	 * unsupported use fails at once.
	 */
	public JolokiaHttpServletResponse() {
		super((HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
			new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
				throw new UnsupportedOperationException(method.getName());
			}));
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public void setDateHeader(String name, long date) {
		// Stored as text in HttpClient's default HTTP date format, in GMT.
		headers.put(name, DateUtils.formatDate(new Date(date)));
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	@Override
	public void setContentLength(int length) {
		// the length follows from the captured body
	}

	@Override
	public void flushBuffer() {
		// nothing is sent before toHttpResponse()
	}

	@Override
	public ServletOutputStream getOutputStream() {
		// Each call makes a new stream, but every one of them appends to the same body buffer.
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				// Writes go to memory and never block.
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				throw new UnsupportedOperationException("setWriteListener");
			}
		};
	}

	/**
	 * @return the status, headers and body written so far
	 */
	public CloseableHttpResponse toHttpResponse() {
		CapturedResponse response = new CapturedResponse(status);
		headers.forEach(response::setHeader);
		ContentType type = contentType == null ? null : ContentType.parse(contentType);
		// The encoding only fills in a missing charset: "application/json" with "UTF-8" becomes
		// "application/json; charset=UTF-8", while a charset already in the content type stays.
		if (type != null && characterEncoding != null && type.getCharset() == null) {
			type = type.withCharset(characterEncoding);
		}
		// Without a content type the entity carries none; the body bytes are copied out of the
		// buffer.
		response.setEntity(new ByteArrayEntity(body.toByteArray(), type));
		return response;
	}

	private static class CapturedResponse extends BasicHttpResponse implements CloseableHttpResponse {
		CapturedResponse(int status) {
			super(HttpVersion.HTTP_1_1, status, null);
		}

		/**
		 * Nothing to release, since the entity lives in memory.
		 */
		@Override
		public void close() {
		}
	}
}
