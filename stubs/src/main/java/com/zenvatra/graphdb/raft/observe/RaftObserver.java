// Stand-in for the cluster engine's observer of a Raft group's events, which the program attaches
// to the group of this node.
package com.zenvatra.graphdb.raft.observe;

public interface RaftObserver {
}
