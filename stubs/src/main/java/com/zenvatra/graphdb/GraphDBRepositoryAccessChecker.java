// Stand-in for the database server's repository access contract: may the current user read or
// write a repository ("id" or "id@location")?
package com.zenvatra.graphdb;

public interface GraphDBRepositoryAccessChecker {
	enum AccessType {
		READ_REPO,
		WRITE_REPO
	}

	boolean hasAccess(String repositoryId, AccessType accessType);
}
