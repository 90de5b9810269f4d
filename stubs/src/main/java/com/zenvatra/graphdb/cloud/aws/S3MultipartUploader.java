// Stand-in for the database server's multipart upload of a backup to an S3 bucket. The stand-in is
// not connected to S3 storage: every part is refused.
package com.zenvatra.graphdb.cloud.aws;

import com.zenvatra.graphdb.cloud.CloudOutputStream;

import software.amazon.awssdk.services.s3.S3AsyncClient;

public class S3MultipartUploader implements CloudOutputStream.PartUploader {
	public S3MultipartUploader(S3AsyncClient s3, S3BucketOptions options) {
	}

	@Override
	public void uploadPart(int partNumber, byte[] data, int length) {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	@Override
	public void complete() {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	@Override
	public void abort() {
	}
}
