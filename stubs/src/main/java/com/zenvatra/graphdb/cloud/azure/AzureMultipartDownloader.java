// Stand-in for the database server's download of a backup blob as a stream. The stand-in is not
// connected to Azure storage: the download is refused.
package com.zenvatra.graphdb.cloud.azure;

import com.azure.storage.blob.BlobClient;

import java.io.InputStream;
import java.security.GeneralSecurityException;

public class AzureMultipartDownloader implements AutoCloseable {
	public AzureMultipartDownloader(BlobClient blob) throws GeneralSecurityException {
		throw new UnsupportedOperationException("Azure storage is not connected in this stand-in");
	}

	public InputStream getPipedInputStream() {
		throw new UnsupportedOperationException("Azure storage is not connected in this stand-in");
	}

	@Override
	public void close() {
	}
}
