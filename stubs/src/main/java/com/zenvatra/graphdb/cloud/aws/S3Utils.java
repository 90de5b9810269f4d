// Stand-in for the database server's S3 client helpers. The stand-in is not connected to S3
// storage: building a client is refused.
package com.zenvatra.graphdb.cloud.aws;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;

public final class S3Utils {
	private S3Utils() {
	}

	public static S3Client s3ClientBuilder(S3BucketOptions options, boolean accelerate) {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	public static S3AsyncClient s3AsyncClientBuilder(S3BucketOptions options, boolean accelerate) {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}

	public static boolean checkBucketAcceleratedStatus(S3Client s3, String bucketName) {
		throw new UnsupportedOperationException("S3 storage is not connected in this stand-in");
	}
}
