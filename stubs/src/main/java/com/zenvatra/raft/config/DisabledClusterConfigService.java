// Stand-in for the cluster engine's configuration service of locations that never form a
// cluster (remote locations).
package com.zenvatra.raft.config;

public class DisabledClusterConfigService extends ClusterConfigService {
	public static final DisabledClusterConfigService INSTANCE = new DisabledClusterConfigService();

	@Override
	public boolean isClusterEnabled() {
		return false;
	}

	@Override
	public void recordClusterGroup(ClusterConfig clusterConfig) {
		throw new IllegalStateException("A remote location cannot form a cluster.");
	}

	@Override
	public void removeClusterGroup() {
	}
}
