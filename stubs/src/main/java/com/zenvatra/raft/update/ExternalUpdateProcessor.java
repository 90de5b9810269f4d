// Stand-in for the cluster engine's hook that processes updates outside the replicated
// transaction log; the cluster stand-in keeps it for its repository manager.
package com.zenvatra.raft.update;

public interface ExternalUpdateProcessor {
}
