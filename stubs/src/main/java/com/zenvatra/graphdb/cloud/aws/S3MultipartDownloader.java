// Stand-in for the database server's download of a backup from an S3 bucket as a stream. The
// stand-in is not connected to S3 storage: the download is refused.
package com.zenvatra.graphdb.cloud.aws;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;

import software.amazon.awssdk.services.s3.S3AsyncClient;

public class S3MultipartDownloader implements AutoCloseable {
	public S3MultipartDownloader(S3AsyncClient s3, S3BucketOptions options)
		throws GeneralSecurityException, ExecutionException, InterruptedException {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	public InputStream getPipedInputStream() {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	@Override
	public void close() {
	}
}
