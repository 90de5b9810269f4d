// Stand-in for the database server's Azure Blob helpers: the container of the URI's storage account
// at the Blob service of the setting graphdb.cloud.azure.endpoint (the account as the first path
// segment, as the emulator serves accounts), signed with the URI's account key or SAS query, else
// anonymous; SDK failures become backup failures naming the storage error.
package com.zenvatra.graphdb.cloud.azure;

import com.azure.core.exception.AzureException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.specialized.BlobOutputStream;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.recovery.BackupException;

import org.apache.commons.lang3.StringUtils;

public final class AzureBlobUtils {
	private AzureBlobUtils() {
	}

	/**
	 * @return a stream that writes the blob in blocks of blockSize and commits them on close,
	 * replacing a blob of that name
	 */
	public static BlobOutputStream getBlobOutputSteam(AzureBlobOptions options, long blockSize) {
		return getAzureContainerClient(options).getBlobClient(options.getFileKey()).getBlockBlobClient()
			.getBlobOutputStream(new ParallelTransferOptions().setBlockSizeLong(blockSize), null, null, null, null);
	}

	public static BlobContainerClient getAzureContainerClient(AzureBlobOptions options) {
		String endpoint = Config.getProperty("graphdb.cloud.azure.endpoint");
		if (StringUtils.isBlank(endpoint)) {
			throw new IllegalStateException("No Azure Blob service: the setting graphdb.cloud.azure.endpoint is not set");
		}
		if (StringUtils.isAnyBlank(options.getStorageAccount(), options.getContainerName(), options.getFileKey())) {
			throw new IllegalArgumentException("Azure cloud backup needs a storage account, a container name and a file key");
		}
		BlobContainerClientBuilder builder = new BlobContainerClientBuilder()
			.endpoint(StringUtils.removeEnd(endpoint, "/") + "/" + options.getStorageAccount())
			.containerName(options.getContainerName());
		if (!StringUtils.isBlank(options.getSasSignature())) {
			builder.sasToken(options.getRawQuery());
		} else if (!StringUtils.isBlank(options.getAccessKey())) {
			builder.credential(new StorageSharedKeyCredential(options.getStorageAccount(), options.getAccessKey()));
		}
		return builder.buildClient();
	}

	/**
	 * Always throws.
	 */
	public static void transformAzureException(AzureException e) throws BackupException {
		if (e instanceof BlobStorageException storageException) {
			throw new BackupException("Azure Blob storage answered " + storageException.getStatusCode() + " "
				+ storageException.getErrorCode());
		}
		throw new BackupException(e.getMessage());
	}
}
