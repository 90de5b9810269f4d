// Stand-in for the cluster engine's Raft group of this node. The licence stand-in holds no
// licence, so no group is ever formed; this shape keeps its Raft folder under the data directory.
package com.zenvatra.graphdb.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.raft.grpc.RpcNodeClient;
import com.zenvatra.graphdb.raft.storage.TransactionLog;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class ClusterGroup implements Iterable<RpcNodeClient> {
	private final boolean secondary;
	private final TransactionLog transactionLog = new TransactionLog();

	public ClusterGroup(boolean secondary) {
		this.secondary = secondary;
	}

	public boolean isSecondary() {
		return secondary;
	}

	public TransactionLog getTransactionLog() {
		return transactionLog;
	}

	/**
	 * The other nodes of the group: none, as no group forms.
	 */
	@Override
	public Iterator<RpcNodeClient> iterator() {
		return Collections.emptyIterator();
	}

	public void deleteRaftDirectories() {
		FileUtils.deleteQuietly(new File(Config.getDataDirectory(), "raft"));
	}
}
