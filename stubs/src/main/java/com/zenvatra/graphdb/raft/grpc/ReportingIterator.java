// Stand-in for the cluster engine's iterator over a stream from another node, which can also tell
// that node that the receiving side failed.
package com.zenvatra.graphdb.raft.grpc;

import java.util.Iterator;

public interface ReportingIterator<T> extends Iterator<T> {
	void reportError(String message, Throwable error);
}
