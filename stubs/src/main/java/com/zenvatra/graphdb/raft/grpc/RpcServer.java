// Stand-in for the cluster engine's RPC server of this node: its address and its peers.
package com.zenvatra.graphdb.raft.grpc;

import java.util.List;

public class RpcServer {
	private final List<String> peers;
	private final String host;
	private final int port;

	public RpcServer(List<String> peers, String host, int port) {
		this.peers = peers;
		this.host = host;
		this.port = port;
	}
}
