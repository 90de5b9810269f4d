// Stand-in for the database server's hook that adds a remote location's credentials to the
// requests a federated query sends to it.
package com.zenvatra.graphdb;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public interface FederatedServiceAuthenticationResolver {
	void authorizeRequest(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException;

	boolean isOntopicLocation(String requestUrl);

	/**
	 * @return a resolver that adds nothing and knows no Ontopic location
	 */
	static FederatedServiceAuthenticationResolver getNoOpInstance() {
		return new FederatedServiceAuthenticationResolver() {
			@Override
			public void authorizeRequest(HttpRequest httpRequest, HttpContext httpContext) {
			}

			@Override
			public boolean isOntopicLocation(String requestUrl) {
				return false;
			}
		};
	}
}
