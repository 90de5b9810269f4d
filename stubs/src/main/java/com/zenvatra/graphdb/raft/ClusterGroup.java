// Stand-in for the cluster engine's Raft group of this node. The licence stand-in holds no
// licence, so no group is ever formed; this shape keeps its Raft folder under the data directory.
package com.zenvatra.graphdb.raft;

import com.zenvatra.graphdb.Config;
import com.zenvatra.raft.config.ClusterConfig;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class ClusterGroup {
	/**
	 * The size of a message between the nodes, in KB, unless the group sets another.
	 */
	public static final int MESSAGE_SIZE_KB_DEFAULT = ClusterConfig.DEFAULT_MESSAGE_SIZE_KB;

	private final boolean secondary;

	public ClusterGroup(boolean secondary) {
		this.secondary = secondary;
	}

	public boolean isSecondary() {
		return secondary;
	}

	public void deleteRaftDirectories() {
		FileUtils.deleteQuietly(new File(Config.getDataDirectory(), "raft"));
	}
}
