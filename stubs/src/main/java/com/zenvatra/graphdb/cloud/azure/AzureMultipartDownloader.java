// Stand-in for the database server's download of a backup blob as a stream: the blob's properties
// are read at once (a missing container or blob fails here) and its content is read in chunks as
// the stream is consumed.
package com.zenvatra.graphdb.cloud.azure;

import com.azure.storage.blob.BlobClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class AzureMultipartDownloader implements AutoCloseable {
	private final InputStream stream;

	public AzureMultipartDownloader(BlobClient blob) throws GeneralSecurityException {
		this.stream = blob.openInputStream();
	}

	public InputStream getPipedInputStream() {
		return stream;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
