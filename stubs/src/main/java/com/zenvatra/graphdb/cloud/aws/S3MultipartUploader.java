// Stand-in for the database server's multipart upload of a backup to an S3 bucket: the upload is
// opened with the first part, each part is sent as it comes, and completing joins them into the
// object; an aborted upload is dropped from the bucket.
package com.zenvatra.graphdb.cloud.aws;

import com.zenvatra.graphdb.cloud.CloudOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CompletedPart;

public class S3MultipartUploader implements CloudOutputStream.PartUploader {
	private final S3AsyncClient s3;
	private final S3BucketOptions options;
	private final List<CompletedPart> parts = new ArrayList<>();
	private String uploadId;

	public S3MultipartUploader(S3AsyncClient s3, S3BucketOptions options) {
		this.s3 = s3;
		this.options = options;
	}

	@Override
	public void uploadPart(int partNumber, byte[] data, int length) throws IOException {
		if (uploadId == null) {
			uploadId = join(s3.createMultipartUpload(request -> request.bucket(options.getBucketName())
				.key(options.getFileKey()))).uploadId();
		}
		String eTag = join(s3.uploadPart(request -> request.bucket(options.getBucketName()).key(options.getFileKey())
			.uploadId(uploadId).partNumber(partNumber), AsyncRequestBody.fromByteBuffer(ByteBuffer.wrap(data, 0, length)))).eTag();
		parts.add(CompletedPart.builder().partNumber(partNumber).eTag(eTag).build());
	}

	@Override
	public void complete() throws IOException {
		join(s3.completeMultipartUpload(request -> request.bucket(options.getBucketName()).key(options.getFileKey())
			.uploadId(uploadId).multipartUpload(upload -> upload.parts(parts))));
	}

	@Override
	public void abort() {
		if (uploadId != null) {
			s3.abortMultipartUpload(request -> request.bucket(options.getBucketName()).key(options.getFileKey())
				.uploadId(uploadId)).exceptionally(e -> null).join();
		}
	}

	private static <T> T join(CompletableFuture<T> future) throws IOException {
		try {
			return future.join();
		} catch (CompletionException e) {
			throw new IOException(e.getCause().getMessage(), e.getCause());
		}
	}
}
