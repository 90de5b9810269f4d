// Stand-in for the cluster engine's client of one node of the group: its address, how far it has
// matched the leader's log, its status and the backups the leader asks it to take. Nodes are reached
// only inside a cluster, which never forms without a licence, so the stand-in group holds none.
package com.zenvatra.graphdb.raft.grpc;

import java.util.List;

public interface RpcNodeClient {
	enum Status {
		IN_SYNC,
		SYNCING,
		OUT_OF_SYNC,
		DISCONNECTED
	}

	String getAddress();

	long getMatchIndex();

	Status getStatus();

	/**
	 * @return the node's backup archive as a stream of chunks
	 */
	ReportingIterator<SnapshotData> requestBackup(boolean withSystemData, boolean withRepositoryData,
		List<String> repositories);

	ConfigResponse requestCloudBackup(S3BackupRequest request);

	ConfigResponse requestAzureBackup(AzureBackupRequest request);

	ConfigResponse requestGoogleBackup(GoogleBackupRequest request);
}
