// Stand-in for the database server's download of a backup from a Google Cloud Storage bucket as a
// stream. The stand-in is not connected to Google storage: the download is refused.
package com.zenvatra.graphdb.cloud.google;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class GCMultipartDownloader implements AutoCloseable {
	public GCMultipartDownloader(GoogleBucketOptions options) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException("Google storage is not connected in this stand-in");
	}

	public InputStream getPipedInputStream() {
		throw new UnsupportedOperationException("Google storage is not connected in this stand-in");
	}

	@Override
	public void close() {
	}
}
