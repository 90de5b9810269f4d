/*
 * Describes one monitored operation as three values: a type label taken from an OperationType
 * message, an OperationStatus severity, and a value string. Each constructor fills all three from
 * a different source (a count, a backup operation in progress, or a cluster status) and fixes the
 * severity for that source. toString renders the result as a JSON-style object.
 */
package com.zenvatra.forest.jmx.domain.operations;

import com.zenvatra.forest.recovery.BackupOperationStatus;

public class ActiveOperation {

	public enum OperationType {
		CLUSTER_STATUS("clusterHealth"), 
		BACKUP_RESTORE("backupAndRestore"),
		QUERIES("queries"), 
		UPDATES("updates"), 
		IMPORTS("imports");

		final String message;

		private OperationType(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
	
	public enum ClusterStatus {
		IN_SYNC,
		RECOVERING,
		OUT_OF_SYNC,
		UNAVAILABLE_NODES;
	}
	
	
	private String value;
	private OperationStatus status;
	private String type;
	
	/**
	 * Severity is always INFORMATION here, and the count becomes its decimal text, e.g. 42 gives
	 * "42".
	 */
	public ActiveOperation(OperationType type,  long count) {
		this.type = type.getMessage();
		this.status = OperationStatus.INFORMATION;
		this.value = Long.toString(count);
	}
	
	/**
	 * Any backup operation in progress is reported as WARNING, and its name() becomes the value.
	 */
	public ActiveOperation(BackupOperationStatus.BackupOperationInProgress backupOperation) {
		this.type = OperationType.BACKUP_RESTORE.getMessage();
		this.status = OperationStatus.WARNING;
		this.value = backupOperation.name();
	}
	
	/**
	 * Only IN_SYNC is informational; OUT_OF_SYNC falls to the else branch and is CRITICAL. A null
	 * clusterStatus throws NullPointerException at name().
	 */
	public ActiveOperation(OperationType type, ClusterStatus clusterStatus) {
		this.type = type.getMessage();
		this.value = clusterStatus.name();
		if(clusterStatus == ClusterStatus.IN_SYNC) {
			this.status = OperationStatus.INFORMATION;
		} else if(clusterStatus == ClusterStatus.RECOVERING || clusterStatus == ClusterStatus.UNAVAILABLE_NODES) {
			this.status = OperationStatus.WARNING;
		} else {
			this.status = OperationStatus.CRITICAL;
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// The value is written under the key "message", and the status appears through its
		// toString.
		return "{\"type\":\"" + type + "\", \"operationStatus\":\"" + status +"\", \"message\":\"" + value + "\"}";
	}
	
}
