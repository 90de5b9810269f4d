// Stand-in for the database server's upload of a backup to a Google Cloud Storage bucket in parts.
// The stand-in is not connected to Google storage: every part is refused.
package com.zenvatra.graphdb.cloud.google;

import com.zenvatra.graphdb.cloud.CloudOutputStream;

public class GCMultipartUploader implements CloudOutputStream.PartUploader {
	public GCMultipartUploader(GoogleBucketOptions options) {
	}

	@Override
	public void uploadPart(int partNumber, byte[] data, int length) {
		throw new UnsupportedOperationException("Google storage is not connected in this stand-in");
	}

	@Override
	public void complete() {
		throw new UnsupportedOperationException("Google storage is not connected in this stand-in");
	}

	@Override
	public void abort() {
	}
}
