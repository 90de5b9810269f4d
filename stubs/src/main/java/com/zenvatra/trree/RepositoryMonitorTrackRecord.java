// Stand-in for the database engine's record of one query or update running on a repository, as its
// query monitor lists it.
package com.zenvatra.trree;

public interface RepositoryMonitorTrackRecord {
	enum State {
		RUNNING,
		STOPPING
	}

	enum Type {
		QUERY,
		UPDATE
	}

	String getTrackId();

	String getTrackAlias();

	String getUsername();

	String getNode();

	boolean isRequestedToStop();

	String getSparqlString();

	State getState();

	Type getType();

	long getNumberOfOperations();

	long getMsSinceCreated();

	String getHumanLifetime();
}
