package com.zenvatra.forest.core.semantic.rpc;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.grpc.RpcServer;

import io.grpc.BindableService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedList;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Holds this node's RPC server, on the RPC port of the settings. It serves the program's gRPC
 * services from start-up, with or without a cluster, since the node that creates a cluster asks
 * every node first.
 */
@Component
public class GraphDBRpcServer implements SmartLifecycle {
	private final RpcServer rpcServer = new RpcServer(new LinkedList<>(), Config.getHostname(), Config.getRPCPort());
	private final ObjectProvider<BindableService> services;
	private volatile boolean running;

	public GraphDBRpcServer(ObjectProvider<BindableService> services) {
		this.services = services;
	}

	public RpcServer getRpcServer() {
		return rpcServer;
	}

	@Override
	public void start() {
		try {
			rpcServer.start(services.orderedStream().toList());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot start the RPC server on port " + Config.getRPCPort(), e);
		}
		running = true;
	}

	@Override
	public void stop() {
		rpcServer.shutdown();
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Before the web server, so that a node answering HTTP also answers gRPC.
	 */
	@Override
	public int getPhase() {
		return DEFAULT_PHASE - 2048;
	}
}
