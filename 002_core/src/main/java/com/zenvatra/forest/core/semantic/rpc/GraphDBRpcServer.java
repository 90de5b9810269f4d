package com.zenvatra.forest.core.semantic.rpc;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.grpc.RpcServer;

import java.util.LinkedList;

import org.springframework.stereotype.Component;

/**
 * Holds this node's RPC server, on the RPC port of the settings.
 */
@Component
public class GraphDBRpcServer {
	private final RpcServer rpcServer = new RpcServer(new LinkedList<>(), Config.getHostname(), Config.getRPCPort());

	public RpcServer getRpcServer() {
		return rpcServer;
	}
}
