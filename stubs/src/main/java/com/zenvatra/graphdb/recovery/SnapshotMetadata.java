// Stand-in for the database server's backup metadata, the first entry of every backup archive:
// the repositories it holds, whether it holds the system data and the bytes of its content.
package com.zenvatra.graphdb.recovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SnapshotMetadata {
	private final List<String> repositories;
	private final boolean withUserData;
	private final long size;

	@JsonCreator
	public SnapshotMetadata(@JsonProperty("repositories") List<String> repositories,
		@JsonProperty("withUserData") boolean withUserData, @JsonProperty("size") long size) {
		this.repositories = repositories == null ? List.of() : repositories;
		this.withUserData = withUserData;
		this.size = size;
	}

	public List<String> getRepositories() {
		return repositories;
	}

	public boolean isWithUserData() {
		return withUserData;
	}

	public long getSize() {
		return size;
	}
}
