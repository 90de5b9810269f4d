// Stand-in for the database server's restore failure: a backup or snapshot that cannot be applied.
package com.zenvatra.graphdb.recovery;

public class RecoveryException extends Exception {
	public RecoveryException(String message) {
		super(message);
	}

	public RecoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
