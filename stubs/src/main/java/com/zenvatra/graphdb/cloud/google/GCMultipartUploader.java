// Stand-in for the database server's upload of a backup to a Google Cloud Storage bucket in parts.
// No Google storage is served here: a bucket is a folder under the setting graphdb.cloud.gs.directory
// (default <work>/google-storage) and an object a file in it. The parts are appended to a temporary
// file as they come; completing gives it the object's name, aborting drops it.
package com.zenvatra.graphdb.cloud.google;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.cloud.CloudOutputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;

public class GCMultipartUploader implements CloudOutputStream.PartUploader {
	private final Path object;
	private final Path upload;

	public GCMultipartUploader(GoogleBucketOptions options) {
		this.object = objectFile(options);
		this.upload = object.resolveSibling(object.getFileName() + ".upload");
	}

	static Path objectFile(GoogleBucketOptions options) {
		if (StringUtils.isAnyBlank(options.getBucketName(), options.getFileKey())) {
			throw new IllegalArgumentException("Google cloud backup needs a bucket name and a file key");
		}
		return Path.of(Config.getProperty("graphdb.cloud.gs.directory", Config.getWorkDirectory() + "/google-storage"),
			options.getBucketName(), options.getFileKey());
	}

	@Override
	public void uploadPart(int partNumber, byte[] data, int length) throws IOException {
		Files.createDirectories(upload.getParent());
		try (var out = Files.newOutputStream(upload, StandardOpenOption.CREATE,
			partNumber == 1 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)) {
			out.write(data, 0, length);
		}
	}

	@Override
	public void complete() throws IOException {
		Files.move(upload, object, StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void abort() {
		try {
			Files.deleteIfExists(upload);
		} catch (IOException ignored) {
			// the temporary file stays behind; the object itself is untouched
		}
	}
}
