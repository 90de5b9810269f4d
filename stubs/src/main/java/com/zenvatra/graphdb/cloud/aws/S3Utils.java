// Stand-in for the database server's S3 client helpers: clients for the region, credentials and
// host that the bucket URI names; without a host, the S3-compatible server of the setting
// graphdb.cloud.s3.endpoint. Nothing is looked up from the environment: no region in the URI means
// us-east-1, no credentials in it mean anonymous requests. Checksums are sent only where an
// operation requires them, so S3-compatible servers that do not read checksum trailers get plain
// bodies.
package com.zenvatra.graphdb.cloud.aws;

import com.zenvatra.graphdb.Config;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3BaseClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAccelerateStatus;

public final class S3Utils {
	private S3Utils() {
	}

	public static S3Client s3ClientBuilder(S3BucketOptions options, boolean accelerate) {
		return configure(S3Client.builder(), options, accelerate).build();
	}

	public static S3AsyncClient s3AsyncClientBuilder(S3BucketOptions options, boolean accelerate) {
		return configure(S3AsyncClient.builder(), options, accelerate).build();
	}

	private static <B extends S3BaseClientBuilder<B, ?>> B configure(B builder, S3BucketOptions options,
		boolean accelerate) {
		URI host = options.getHostAsUri();
		if (host == null && Config.getProperty("graphdb.cloud.s3.endpoint") != null) {
			host = URI.create(Config.getProperty("graphdb.cloud.s3.endpoint"));
		}
		if (host != null) {
			builder.endpointOverride(host).forcePathStyle(true);
		}
		return builder.region(Region.of(StringUtils.defaultIfBlank(options.getRegion(), "us-east-1")))
			.credentialsProvider(credentials(options))
			.accelerate(accelerate)
			.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
			.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
	}

	private static AwsCredentialsProvider credentials(S3BucketOptions options) {
		if (StringUtils.isAnyBlank(options.getAccessKeyId(), options.getAccessKey())) {
			return AnonymousCredentialsProvider.create();
		}
		return StaticCredentialsProvider.create(AwsBasicCredentials.create(options.getAccessKeyId(), options.getAccessKey()));
	}

	public static boolean checkBucketAcceleratedStatus(S3Client s3, String bucketName) {
		return s3.getBucketAccelerateConfiguration(request -> request.bucket(bucketName))
			.status() == BucketAccelerateStatus.ENABLED;
	}
}
