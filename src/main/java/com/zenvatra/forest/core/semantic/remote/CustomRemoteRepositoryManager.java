package com.zenvatra.forest.core.semantic.remote;

import org.apache.http.impl.client.CloseableHttpClient;
import org.eclipse.rdf4j.repository.manager.RemoteRepositoryManager;

/**
 * The repository manager of a remote location: RDF4J's HTTP protocol, sent with the location's
 * own HTTP client, which adds its credentials to every request.
 */
public class CustomRemoteRepositoryManager extends RemoteRepositoryManager {

	public CustomRemoteRepositoryManager(String serverURL, CloseableHttpClient httpClient) {
		super(serverURL);
		setHttpClient(httpClient);
	}
}
