// Stand-in for the database server's cloud storage helpers: what a bucket URI names
// (<scheme>://<bucket>/<file key>?<parameters>).
package com.zenvatra.graphdb.cloud;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class CloudUtils {
	private CloudUtils() {
	}

	/**
	 * @param bucketType the URI scheme, e.g. "s3"
	 * @param fileName   the file key: the URI path without its leading slash
	 */
	public record CloudFileInfo(String bucketType, String fileName) {
	}

	public static CloudFileInfo getCloudFileInfo(URI uri) {
		return new CloudFileInfo(uri.getScheme(), fileKey(uri));
	}

	public static String fileKey(URI uri) {
		String path = uri.getPath();
		return path == null || path.isEmpty() ? null : path.substring(1);
	}

	/**
	 * @return the decoded query parameters of the URI
	 */
	public static Map<String, String> parameters(URI uri) {
		Map<String, String> parameters = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String parameter : uri.getRawQuery().split("&")) {
				String[] pair = parameter.split("=", 2);
				parameters.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}
}
