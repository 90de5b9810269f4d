// Stand-in for the database server's backup failure: a backup, restore or snapshot operation that
// could not be done; "not found" marks a named backup that does not exist.
package com.zenvatra.graphdb.recovery;

public class BackupException extends Exception {
	private final boolean notFound;

	public BackupException(String message) {
		this(message, false);
	}

	public BackupException(String message, boolean notFound) {
		super(message);
		this.notFound = notFound;
	}

	public BackupException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.notFound = false;
	}

	public boolean isNotFound() {
		return notFound;
	}
}
