// Stand-in for the cluster engine's stream that sends what is written to it as gRPC messages: each
// message holds at most the message size of bytes, in the order written.
package com.zenvatra.graphdb.raft.util;

import io.grpc.stub.StreamObserver;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Function;

public class RpcOutputStream<T> extends OutputStream {
	private final StreamObserver<T> observer;
	private final Function<byte[], T> messageBuilder;
	private final byte[] buffer;
	private int count;

	public RpcOutputStream(StreamObserver<T> observer, int messageSize, Function<byte[], T> messageBuilder) {
		this.observer = observer;
		this.messageBuilder = messageBuilder;
		this.buffer = new byte[messageSize];
	}

	@Override
	public void write(int b) {
		buffer[count++] = (byte) b;
		if (count == buffer.length) {
			flush();
		}
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		while (length > 0) {
			int n = Math.min(length, buffer.length - count);
			System.arraycopy(bytes, offset, buffer, count, n);
			count += n;
			offset += n;
			length -= n;
			if (count == buffer.length) {
				flush();
			}
		}
	}

	/**
	 * Sends what is buffered as one message; the message builder gets its own copy of the bytes.
	 */
	@Override
	public void flush() {
		if (count > 0) {
			observer.onNext(messageBuilder.apply(Arrays.copyOf(buffer, count)));
			count = 0;
		}
	}

	@Override
	public void close() {
		flush();
	}
}
