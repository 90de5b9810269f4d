// Stand-in for the database server's S3 target of a cloud backup, read from the bucket URI
// s3://<bucket>/<file key>?region=...&accessKeyId=...&accessKey=...&host=...
package com.zenvatra.graphdb.cloud.aws;

import com.zenvatra.graphdb.cloud.CloudUtils;

import java.net.URI;
import java.util.Map;

public class S3BucketOptions {
	private final String bucketName;
	private final String fileKey;
	private final String region;
	private final String accessKeyId;
	private final String accessKey;
	private final String host;

	public S3BucketOptions(URI uri) {
		Map<String, String> parameters = CloudUtils.parameters(uri);
		this.bucketName = uri.getHost();
		this.fileKey = CloudUtils.fileKey(uri);
		this.region = parameters.get("region");
		this.accessKeyId = parameters.get("accessKeyId");
		this.accessKey = parameters.get("accessKey");
		this.host = parameters.get("host");
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getRegion() {
		return region;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return the S3-compatible server to use instead of the default one; null when none is named
	 */
	public URI getHostAsUri() {
		return host == null || host.isBlank() ? null : URI.create(host);
	}
}
