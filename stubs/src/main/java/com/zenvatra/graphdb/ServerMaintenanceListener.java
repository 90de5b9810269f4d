// Stand-in for the database server's maintenance listener contract: told before and after the
// server is locked for maintenance (a backup restore).
package com.zenvatra.graphdb;

public interface ServerMaintenanceListener {
	void lockForMaintenance();

	void unlockAfterMaintenance();

	/**
	 * Listeners are locked in ascending order of this index.
	 */
	int getOrderIndex();
}
