// Stand-in for the database server's holder of the local repository manager, which the engine's
// other parts look up.
package com.zenvatra.graphdb;

public class GraphDBRepositoryManagerHolder {
	private static volatile GraphDBRepositoryManager repositoryManager;

	public void setRepositoryManager(GraphDBRepositoryManager manager) {
		repositoryManager = manager;
	}

	public static GraphDBRepositoryManager getRepositoryManager() {
		return repositoryManager;
	}
}
