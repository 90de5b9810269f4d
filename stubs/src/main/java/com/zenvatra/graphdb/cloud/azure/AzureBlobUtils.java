// Stand-in for the database server's Azure Blob helpers. The stand-in is not connected to Azure
// storage: opening a container or blob is refused; SDK failures become backup failures.
package com.zenvatra.graphdb.cloud.azure;

import com.azure.core.exception.AzureException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.specialized.BlobOutputStream;
import com.zenvatra.graphdb.recovery.BackupException;

public final class AzureBlobUtils {
	private AzureBlobUtils() {
	}

	public static BlobOutputStream getBlobOutputSteam(AzureBlobOptions options, long blockSize) {
		throw new UnsupportedOperationException("Azure storage is not connected in this stand-in");
	}

	public static BlobContainerClient getAzureContainerClient(AzureBlobOptions options) {
		throw new UnsupportedOperationException("Azure storage is not connected in this stand-in");
	}

	/**
	 * Always throws.
	 */
	public static void transformAzureException(AzureException e) throws BackupException {
		throw new BackupException(e);
	}
}
