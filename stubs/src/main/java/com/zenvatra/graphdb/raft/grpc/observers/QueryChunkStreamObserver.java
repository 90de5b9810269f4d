// Stand-in for the cluster engine's receiver of a query sent in chunks: the data of the chunks of
// one call, joined in order, is one serialized Query, handed to onRequestReady once the sender has
// sent all of it.
package com.zenvatra.graphdb.raft.grpc.observers;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenvatra.graphdb.raft.grpc.Query;
import com.zenvatra.graphdb.raft.grpc.QueryChunk;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryChunkStreamObserver implements StreamObserver<QueryChunk> {
	private static final Logger logger = LoggerFactory.getLogger(QueryChunkStreamObserver.class);

	private final StreamObserver<?> responseObserver;
	private ByteString data = ByteString.EMPTY;

	protected QueryChunkStreamObserver(StreamObserver<?> responseObserver) {
		this.responseObserver = responseObserver;
	}

	protected abstract void onRequestReady(Query request);

	@Override
	public void onNext(QueryChunk chunk) {
		data = data.concat(chunk.getData());
	}

	@Override
	public void onError(Throwable t) {
		logger.debug("The query was not sent completely", t);
	}

	@Override
	public void onCompleted() {
		Query query;
		try {
			query = Query.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("Not a query: " + e.getMessage())
				.asRuntimeException());
			return;
		}
		try {
			onRequestReady(query);
		} catch (RuntimeException e) {
			// the handler has already answered the failure to the sender
			logger.debug("The query failed", e);
		}
	}
}
