/*
 * Rewrites versioned URLs by forwarding any request under "/v/<version>/" to the same path without
 * that prefix. init builds the prefix from the first line of the classpath resource
 * /js-version.txt and must succeed before doFilter runs. Other requests pass down the chain
 * unchanged.
 */
package com.zenvatra.forest.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUrlRewriteFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(VersionUrlRewriteFilter.class);
	private String versionPrefix;

	public void init(FilterConfig filterConfig) throws ServletException {
		// A missing resource makes getResourceAsStream return null, so building the reader fails;
		// the catch below logs that, and the null check then aborts init.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/js-version.txt"))) ) {
			String version = br.readLine();
			if (version != null) {
				versionPrefix = "/v/" + version + "/";
			}
		} catch (Exception e){
			logger.error("Couldn't get URI version information", e);
		}
		// Refusing to start here keeps doFilter from calling startsWith with a null prefix.
		if (versionPrefix == null) {
			throw new RuntimeException("Unable to determine URI version information.");
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException, ServletException {
		String uri = ((HttpServletRequest)request).getRequestURI();
		if (uri.startsWith(versionPrefix)) {
			// Keeping the prefix's trailing slash gives a rooted path: with version 1.2 the prefix
			// "/v/1.2/" has length 7, so "/v/1.2/app.js" becomes substring(6), "/app.js".
			String newUri = uri.substring(versionPrefix.length() - 1);
			try {
				request.getRequestDispatcher(newUri).forward(request, response);
			} catch (IllegalStateException e) {
				// An IllegalStateException from the forward is ignored
			}
		} else {
			// Unversioned URIs continue down the chain untouched.
			chain.doFilter(request, response);
		}
	}

	public void destroy() {
	}
}
