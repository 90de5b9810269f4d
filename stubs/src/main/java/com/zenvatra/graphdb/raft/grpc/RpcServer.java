// Stand-in for the cluster engine's RPC server of this node: a gRPC server on the node's host name
// and RPC port serving the node's services; its address and its peers.
package com.zenvatra.graphdb.raft.grpc;

import io.grpc.BindableService;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

public class RpcServer {
	private final List<String> peers;
	private final String host;
	private final int port;
	private Server server;

	public RpcServer(List<String> peers, String host, int port) {
		this.peers = peers;
		this.host = host;
		this.port = port;
	}

	public synchronized void start(List<BindableService> services) throws IOException {
		ServerBuilder<?> builder = NettyServerBuilder.forAddress(new InetSocketAddress(host, port),
			InsecureServerCredentials.create());
		services.forEach(builder::addService);
		server = builder.build().start();
	}

	public synchronized void shutdown() {
		if (server != null) {
			server.shutdownNow();
			server = null;
		}
	}
}
