/*
 * Wraps a servlet request to carry a substitute body object, readable only from this package,
 * while every other call goes to the wrapped request.
 */
package com.zenvatra.forest.core.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class AltBodyHttpServletRequest extends HttpServletRequestWrapper {

	private final Object bodyObject;

	public AltBodyHttpServletRequest(HttpServletRequest request, Object bodyObject) {
		super(request);
		// Null is rejected here, so getBodyObject never returns null.
		if (bodyObject != null) {
			this.bodyObject = bodyObject;
		} else {
			throw new IllegalArgumentException("The supplied body object must not be null");
		}
	}

	Object getBodyObject() {
		return bodyObject;
	}

}
