// Stand-in for the database server's snapshot options: what a snapshot or backup takes (repository
// data, system data, cluster data; all repositories or the listed ones) and, when it is applied,
// whether the existing repositories or the cluster are removed first. Equal options are one value.
package com.zenvatra.graphdb.recovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SnapshotOptions {
	private boolean withRepositoryData;
	private boolean withSystemData;
	private boolean withClusterData;
	private boolean cleanDataDir;
	private boolean removeCluster;
	private List<String> repositories;
	private Integer replicationTimeoutMs;

	public boolean isWithRepositoryData() {
		return withRepositoryData;
	}

	public SnapshotOptions setWithRepositoryData(boolean withRepositoryData) {
		this.withRepositoryData = withRepositoryData;
		return this;
	}

	public boolean isWithSystemData() {
		return withSystemData;
	}

	public SnapshotOptions setWithSystemData(boolean withSystemData) {
		this.withSystemData = withSystemData;
		return this;
	}

	public boolean isWithClusterData() {
		return withClusterData;
	}

	public SnapshotOptions setWithClusterData(boolean withClusterData) {
		this.withClusterData = withClusterData;
		return this;
	}

	public boolean isCleanDataDir() {
		return cleanDataDir;
	}

	public SnapshotOptions setCleanDataDir(boolean cleanDataDir) {
		this.cleanDataDir = cleanDataDir;
		return this;
	}

	public boolean isRemoveCluster() {
		return removeCluster;
	}

	public SnapshotOptions setRemoveCluster(boolean removeCluster) {
		this.removeCluster = removeCluster;
		return this;
	}

	/**
	 * @return the repositories to take or apply; null for all of them
	 */
	public List<String> getRepositories() {
		return repositories;
	}

	public SnapshotOptions setRepositories(List<String> repositories) {
		this.repositories = repositories;
		return this;
	}

	public Integer getReplicationTimeoutMs() {
		return replicationTimeoutMs;
	}

	public SnapshotOptions setReplicationTimeoutMs(Integer replicationTimeoutMs) {
		this.replicationTimeoutMs = replicationTimeoutMs;
		return this;
	}

	/**
	 * E.g. "snapshot with repository data [a, b] and system data".
	 */
	public String toHumanString() {
		List<String> parts = new ArrayList<>();
		if (withRepositoryData) {
			parts.add("repository data" + (repositories == null ? "" : " " + repositories));
		}
		if (withSystemData) {
			parts.add("system data");
		}
		if (withClusterData) {
			parts.add("cluster data");
		}
		return parts.isEmpty() ? "empty snapshot" : "snapshot with " + String.join(" and ", parts);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SnapshotOptions that)) {
			return false;
		}
		return withRepositoryData == that.withRepositoryData && withSystemData == that.withSystemData
			&& withClusterData == that.withClusterData && cleanDataDir == that.cleanDataDir
			&& removeCluster == that.removeCluster && Objects.equals(repositories, that.repositories)
			&& Objects.equals(replicationTimeoutMs, that.replicationTimeoutMs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(withRepositoryData, withSystemData, withClusterData, cleanDataDir, removeCluster,
			repositories, replicationTimeoutMs);
	}
}
