package com.zenvatra.forest.core.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class RequestUtils {
	private RequestUtils() {
	}

	/**
	 * @return the servlet request of the current thread, or null off a request thread
	 */
	public static HttpServletRequest getRequest() {
		return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
			? attributes.getRequest() : null;
	}
}
