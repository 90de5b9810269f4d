// Stand-in for the database engine's HTTP client factory.
package com.zenvatra.trree.util;

import com.zenvatra.graphdb.security.TokenManager;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class HttpClientUtil {
	private HttpClientUtil() {
	}

	/**
	 * Timeouts in milliseconds; a value that is not positive keeps the default.
	 */
	public static HttpClientBuilder createHttpClientBuilder(int connectTimeout, int socketTimeout,
		int maxConnectionsPerRoute, int maxConnections) {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout).setSocketTimeout(socketTimeout).build());
		if (maxConnectionsPerRoute > 0) {
			builder.setMaxConnPerRoute(maxConnectionsPerRoute);
		}
		if (maxConnections > 0) {
			builder.setMaxConnTotal(maxConnections);
		}
		return builder;
	}

	/**
	 * @return a client with 4 second timeouts that signs its requests with the cluster's shared
	 * secret
	 */
	public static CloseableHttpClient createClusterSigningHttpClientWithShortTimeout() {
		return createHttpClientBuilder(4000, 4000, 1, 1)
			.addInterceptorLast((org.apache.http.HttpRequestInterceptor) (request, context) ->
				request.setHeader(HttpHeaders.AUTHORIZATION, TokenManager.getInstance().getAuthorizationHeader("")))
			.build();
	}
}
