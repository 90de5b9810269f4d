// Stand-in for the cluster engine's service that makes one gRPC call to several nodes at once: a
// plaintext channel per node address, kept for later calls; the calls run in parallel and are
// waited for until every one is done; a call that fails is a failed future.
package com.zenvatra.raft;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zenvatra.raft.config.ClusterConfigService;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.AbstractStub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class RpcMulticastService<S extends AbstractStub<S>> {
	private static final int DEFAULT_MESSAGE_SIZE = 4 * 1024 * 1024;

	private final Logger logger;
	private final ExecutorService executor;
	private final Supplier<ClusterConfigService> clusterConfigServiceProvider;
	private final Function<Channel, S> stubFactory;
	private final Map<String, ManagedChannel> channels = new ConcurrentHashMap<>();

	private RpcMulticastService(Builder<S> builder, Function<Channel, S> stubFactory) {
		this.logger = builder.logger;
		this.executor = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setNameFormat(builder.threadPattern).setDaemon(true).build());
		this.clusterConfigServiceProvider = builder.clusterConfigServiceProvider;
		this.stubFactory = stubFactory;
	}

	public static <S extends AbstractStub<S>> Builder<S> builder() {
		return new Builder<>();
	}

	/**
	 * Calls every address and waits until all calls are done.
	 *
	 * @return what the transformer makes of the done future of each address
	 */
	public <R, E> E callPeersBlocking(List<String> addresses, Function<S, ListenableFuture<R>> call,
		Function<Map<String, ListenableFuture<R>>, E> resultTransformer) {
		Map<String, ListenableFuture<R>> futures = new LinkedHashMap<>();
		for (String address : addresses) {
			ListenableFuture<R> future;
			try {
				future = call.apply(stubFactory.apply(channel(address)));
			} catch (RuntimeException e) {
				future = Futures.immediateFailedFuture(e);
			}
			futures.put(address, future);
		}
		futures.forEach((address, future) -> {
			try {
				future.get();
			} catch (ExecutionException e) {
				logger.warn("The call to {} failed: {}", address, e.getCause().getMessage());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				futures.values().forEach(pending -> pending.cancel(true));
			}
		});
		return resultTransformer.apply(futures);
	}

	private ManagedChannel channel(String address) {
		return channels.computeIfAbsent(address, target -> {
			ClusterConfigService configService = clusterConfigServiceProvider.get();
			// a recorded group may allow messages larger than gRPC's default
			int messageSize = configService.isClusterEnabled()
				? Math.max(DEFAULT_MESSAGE_SIZE, configService.fetchClusterConfig().getMessageSizeKB() * 1024)
				: DEFAULT_MESSAGE_SIZE;
			return ManagedChannelBuilder.forTarget(target).usePlaintext().executor(executor)
				.maxInboundMessageSize(messageSize).build();
		});
	}

	public void shutdown() {
		channels.values().forEach(ManagedChannel::shutdownNow);
		channels.clear();
		executor.shutdownNow();
	}

	public static class Builder<S extends AbstractStub<S>> {
		private Logger logger;
		private String threadPattern;
		private Supplier<ClusterConfigService> clusterConfigServiceProvider;

		public Builder<S> setLogger(Logger logger) {
			this.logger = logger;
			return this;
		}

		public Builder<S> setThreadPattern(String threadPattern) {
			this.threadPattern = threadPattern;
			return this;
		}

		public Builder<S> setClusterConfigServiceProvider(Supplier<ClusterConfigService> provider) {
			this.clusterConfigServiceProvider = provider;
			return this;
		}

		public RpcMulticastService<S> build(Function<Channel, S> stubFactory) {
			return new RpcMulticastService<>(this, stubFactory);
		}
	}
}
