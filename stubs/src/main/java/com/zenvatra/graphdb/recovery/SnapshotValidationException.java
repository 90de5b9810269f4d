// Stand-in for the database server's refusal of a backup stream before anything of it is recorded
// or applied: it is no backup, or it lacks what the restore asks for.
package com.zenvatra.graphdb.recovery;

public class SnapshotValidationException extends RecoveryException {
	public SnapshotValidationException(String message) {
		super(message);
	}
}
