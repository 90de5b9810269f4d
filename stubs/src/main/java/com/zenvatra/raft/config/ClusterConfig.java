// Stand-in for the cluster engine's cluster group configuration.
package com.zenvatra.raft.config;

import java.io.Serializable;

public class ClusterConfig implements Serializable {
	private static final long serialVersionUID = 1L;
}
