// Stand-in for the database engine's query monitor interface of a repository (see RepositoryMonitor).
package com.zenvatra.trree;

public interface RepositoryMonitorMXBean {
	RepositoryMonitorTrackRecord[] getTrackRecords();

	int getTrackRecordsNumber();

	long getSlowQueries();

	long getSuboptimalQueries();

	long getActiveTransactions();

	long getOpenConnections();

	boolean requestStop(String trackId);

	boolean requestStopByAlias(String trackAlias);

	String getFullSparqlString(String trackId);
}
