// Stand-in for the database server's download of a backup from an S3 bucket as a stream: the
// object is requested at once (a missing bucket or key fails here) and its body is read as it
// arrives.
package com.zenvatra.graphdb.cloud.aws;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;

import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.services.s3.S3AsyncClient;

public class S3MultipartDownloader implements AutoCloseable {
	private final InputStream stream;

	public S3MultipartDownloader(S3AsyncClient s3, S3BucketOptions options)
		throws GeneralSecurityException, ExecutionException, InterruptedException {
		this.stream = s3.getObject(request -> request.bucket(options.getBucketName()).key(options.getFileKey()),
			AsyncResponseTransformer.toBlockingInputStream()).get();
	}

	public InputStream getPipedInputStream() {
		return stream;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
