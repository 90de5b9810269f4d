// Stand-in for the database server's stream that uploads a backup to cloud storage in parts: the
// bytes are gathered into parts of the given size and each full part is handed to the uploader;
// closing hands on the last part and completes the upload.
package com.zenvatra.graphdb.cloud;

import java.io.IOException;
import java.io.OutputStream;

public class CloudOutputStream extends OutputStream {
	/**
	 * Receives the parts of one upload, numbered from 1.
	 */
	public interface PartUploader {
		void uploadPart(int partNumber, byte[] data, int length) throws IOException;

		void complete() throws IOException;

		void abort();
	}

	private final PartUploader uploader;
	private final byte[] part;
	private int length;
	private int partNumber;
	private boolean closed;

	public CloudOutputStream(PartUploader uploader, long partSize) {
		this.uploader = uploader;
		this.part = new byte[(int) Math.min(partSize, Integer.MAX_VALUE - 8)];
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (length == part.length) {
				uploadPart();
			}
			int n = Math.min(len, part.length - length);
			System.arraycopy(b, off, part, length, n);
			length += n;
			off += n;
			len -= n;
		}
	}

	private void uploadPart() throws IOException {
		try {
			uploader.uploadPart(++partNumber, part, length);
			length = 0;
		} catch (IOException | RuntimeException e) {
			uploader.abort();
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			if (length > 0 || partNumber == 0) {
				uploadPart();
			}
			uploader.complete();
		}
	}
}
