// Stand-in for the database engine's ByteString helper: wraps a byte array as a ByteString
// without copying it, so the array must not change afterwards.
package com.google.protobuf;

public final class GraphDBByteString {

	private GraphDBByteString() {
	}

	public static ByteString wrap(byte[] bytes) {
		return UnsafeByteOperations.unsafeWrap(bytes);
	}
}
