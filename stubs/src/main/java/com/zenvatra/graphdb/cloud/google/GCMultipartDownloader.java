// Stand-in for the database server's download of a backup from a Google Cloud Storage bucket as a
// stream: the object's file in the folder that stands in for the bucket (see GCMultipartUploader).
package com.zenvatra.graphdb.cloud.google;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

public class GCMultipartDownloader implements AutoCloseable {
	private final InputStream stream;

	public GCMultipartDownloader(GoogleBucketOptions options) throws IOException, GeneralSecurityException {
		Path object = GCMultipartUploader.objectFile(options);
		if (!Files.isRegularFile(object)) {
			throw new FileNotFoundException("No object " + options.getFileKey() + " in bucket " + options.getBucketName());
		}
		this.stream = Files.newInputStream(object);
	}

	public InputStream getPipedInputStream() {
		return stream;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
