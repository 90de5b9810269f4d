// Stand-in for the database server's Azure Blob target of a cloud backup, read from the URI
// az://<container>/<file key>?account=...&accessKey=... (or a SAS query with its "sig").
package com.zenvatra.graphdb.cloud.azure;

import com.zenvatra.graphdb.cloud.CloudUtils;

import java.net.URI;
import java.util.Map;

public class AzureBlobOptions {
	private final String storageAccount;
	private final String containerName;
	private final String fileKey;
	private final String accessKey;
	private final String sasSignature;
	private final String rawQuery;

	public AzureBlobOptions(URI uri) {
		Map<String, String> parameters = CloudUtils.parameters(uri);
		this.storageAccount = parameters.get("account");
		this.containerName = uri.getHost();
		this.fileKey = CloudUtils.fileKey(uri);
		this.accessKey = parameters.get("accessKey");
		this.sasSignature = parameters.get("sig");
		this.rawQuery = uri.getRawQuery();
	}

	public String getStorageAccount() {
		return storageAccount;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSasSignature() {
		return sasSignature;
	}

	public String getRawQuery() {
		return rawQuery;
	}
}
