// Stand-in for the database server's Google Cloud Storage target of a cloud backup, read from the
// URI gs://<bucket>/<file key>, with the content of the uploaded authentication file, if any.
package com.zenvatra.graphdb.cloud.google;

import com.zenvatra.graphdb.cloud.CloudUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload2.core.FileItemInput;

public class GoogleBucketOptions {
	private final String bucketName;
	private final String fileKey;
	private final String authenticationFile;

	public GoogleBucketOptions(URI uri, FileItemInput authenticationFile) throws IOException {
		this.bucketName = uri.getHost();
		this.fileKey = CloudUtils.fileKey(uri);
		if (authenticationFile == null) {
			this.authenticationFile = null;
		} else {
			try (InputStream in = authenticationFile.getInputStream()) {
				this.authenticationFile = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getAuthenticationFile() {
		return authenticationFile;
	}
}
