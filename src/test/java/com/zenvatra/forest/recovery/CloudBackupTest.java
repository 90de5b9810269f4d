/*
 * Tests backups written to and read from cloud object stores. Each test builds a URI naming a
 * bucket and a key, and backupAndRestore creates the backup there. It then checks the stored
 * object through a probe suited to that store and restores the backup twice: once for both
 * repositories, once for rec1 alone. The S3 and Azure tests are skipped unless their endpoint
 * setting exists, and they create their own bucket or container first. The Google test looks for
 * the object as a file under a local directory. The last test checks the refusal messages for
 * malformed or unreachable targets, and that cloud operations are refused while a local backup is
 * running.
 */
package com.zenvatra.forest.recovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.cloud.aws.S3BucketOptions;
import com.zenvatra.graphdb.cloud.aws.S3Utils;
import com.zenvatra.graphdb.cloud.azure.AzureBlobOptions;
import com.zenvatra.graphdb.cloud.azure.AzureBlobUtils;

import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * The s3:// and az:// tests need the servers that the settings graphdb.cloud.s3.endpoint and
 * graphdb.cloud.azure.endpoint point at (see README); without a setting its test is skipped.
 */
public class CloudBackupTest extends RecoveryTestBase {
	// azurite's default storage account and its published development key
	static final String AZURE_ACCOUNT = "account=devstoreaccount1&accessKey="
		+ "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq%2FK1SZFPTOtr%2FKBHBeksoGMGw%3D%3D";
	/**
	 * A random name gives each test instance its own bucket, so runs never write into a bucket
	 * left over from an earlier one.
	 */
	final String bucket = "backups-" + UUID.randomUUID();

	/**
	 * Backs both repositories up to uri, checks that the object is there, then applies it in full
	 * and for one repository.
	 */
	void backupAndRestore(String uri, Runnable objectExists) throws Exception {
		recovery.createCloudBackup(URI.create(uri), options());
		objectExists.run();
		// The data is changed after the backup so that the restore is visible: rec1 drops to zero
		// statements and rec2 rises to three.
		update("rec1", "DELETE WHERE { ?s ?p ?o }");
		update("rec2", "INSERT DATA { <urn:b> <urn:p> \"z\" }");
		recovery.applyCloudBackup(URI.create(uri), options());
		// A full restore must bring both repositories back to the two statements the base class
		// inserted.
		assertThat(count("rec1")).isEqualTo(2);
		assertThat(count("rec2")).isEqualTo(2);

		update("rec1", "DELETE WHERE { ?s ?p ?o }");
		update("rec2", "INSERT DATA { <urn:b> <urn:p> \"z\" }");
		// With only rec1 selected, rec1 goes back to two statements while rec2 keeps its third, so
		// 2 and 3.
		recovery.applyCloudBackup(URI.create(uri), options("rec1"));
		assertThat(count("rec1")).isEqualTo(2);
		assertThat(count("rec2")).isEqualTo(3);
	}

	@Test
	void s3() throws Exception {
		// assumeTrue aborts the test as skipped, not failed, when no endpoint is configured.
		assumeTrue(Config.getProperty("graphdb.cloud.s3.endpoint") != null, "no S3-compatible server set");
		String uri = "s3://" + bucket + "/nightly/backup.tar";
		// The client is built from the same URI the backup uses, so it talks to the same endpoint
		// and bucket.
		try (S3Client s3 = S3Utils.s3ClientBuilder(new S3BucketOptions(URI.create(uri)), false)) {
			// The bucket must exist before createCloudBackup writes the object into it.
			s3.createBucket(request -> request.bucket(bucket));
			// The probe passes only if the key nightly/backup.tar exists with a content length
			// above zero.
			backupAndRestore(uri, () -> assertThat(s3.headObject(request -> request.bucket(bucket)
				.key("nightly/backup.tar")).contentLength()).isPositive());
		}
	}

	@Test
	void azure() throws Exception {
		assumeTrue(Config.getProperty("graphdb.cloud.azure.endpoint") != null, "no Azure Blob service set");
		String uri = "az://" + bucket + "/nightly/backup.tar?" + AZURE_ACCOUNT;
		var container = AzureBlobUtils.getAzureContainerClient(new AzureBlobOptions(URI.create(uri)));
		container.create();
		backupAndRestore(uri, () -> assertThat(container.getBlobClient("nightly/backup.tar").exists()).isTrue());
	}

	@Test
	void google() throws Exception {
		Path object = Path.of(Config.getProperty("graphdb.cloud.gs.directory", Config.getWorkDirectory() + "/google-storage"),
			bucket, "nightly", "backup.tar");
		backupAndRestore("gs://" + bucket + "/nightly/backup.tar", () -> assertThat(object).isNotEmptyFile());
	}

	@Test
	void wrongTargetsAndBusyServiceAreRefused() throws Exception {
		// Each target is malformed in a different way: an empty bucket, a missing key, an absent
		// object and an unknown scheme. Each must be refused with its own message.
		assertThatThrownBy(() -> recovery.createCloudBackup(URI.create("s3:///backup.tar"), options()))
			.hasMessage("S3 cloud backup is missing parameter: bucket name");
		assertThatThrownBy(() -> recovery.applyCloudBackup(URI.create("gs://" + bucket), options()))
			.hasMessage("Google cloud backup needs a bucket name and a file key");
		assertThatThrownBy(() -> recovery.applyCloudBackup(URI.create("gs://" + bucket + "/none.tar"), options()))
			.hasMessage("No object none.tar in bucket " + bucket);
		assertThatThrownBy(() -> recovery.createCloudBackup(URI.create("ftp://" + bucket + "/backup.tar"), options()))
			.hasMessageStartingWith("Unsupported bucket type: ftp,");
		// The host query parameter points the S3 client at a local port that nothing answers on.
		// The refusal must carry the HTTP client's "Connection refused" text.
		String closedPort = "http://localhost:" + freePort();
		assertThatThrownBy(() -> recovery.createCloudBackup(URI.create("s3://" + bucket + "/b.tar?host=" + closedPort), options()))
			.hasMessageContaining("Unable to execute HTTP request").hasMessageContaining("Connection refused");

		// The stream's write runs while the local backup is marked as running, so the cloud calls
		// inside it must hit the busy checks.
		recovery.createBackup(options(), new OutputStream() {
			boolean tried;

			@Override
			public void write(int b) {
				// write(int) is called for every byte, and the tried flag keeps the checks to the
				// first byte.
				if (tried) {
					return;
				}
				tried = true;
				assertThatThrownBy(() -> recovery.createCloudBackup(URI.create("gs://" + bucket + "/b.tar"), options()))
					.hasMessage(RecoveryService.CANNOT_CREATE_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
				assertThatThrownBy(() -> recovery.applyCloudBackup(URI.create("gs://" + bucket + "/b.tar"), options()))
					.hasMessage(RecoveryService.CANNOT_RESTORE_FROM_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
			}
		}, "busy");
		// Once the local backup returns, no operation may still be marked as in progress.
		assertThat(recovery.getRecoveryOperationInProgress()).isNull();
	}
}
