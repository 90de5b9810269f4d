/*
 * Pairs an overall OperationStatus with the list of ActiveOperation entries; Jackson leaves out
 * either field when it is null.
 */
package com.zenvatra.forest.jmx.domain.operations;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class ActiveOperationsResultBean {

    @JsonInclude(JsonInclude.Include.NON_NULL)
	OperationStatus status;
	 @JsonInclude(JsonInclude.Include.NON_NULL)
	List<ActiveOperation> allRunningOperations;

	public ActiveOperationsResultBean(OperationStatus status, List<ActiveOperation> allRunningOperations) {
		this.status = status;
		this.allRunningOperations = allRunningOperations;
	}
	
	public ActiveOperationsResultBean() {
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
	
	public List<ActiveOperation> getAllRunningOperations() {
		return allRunningOperations;
	}

	public void setAllRunningOperations(List<ActiveOperation> allRunningOperations) {
		this.allRunningOperations = allRunningOperations;
	}

	@Override
	public String toString() {
		// The status is unquoted, and the list is written by List.toString, e.g. "[{...}, {...}]";
		// a null list prints as null.
		return "{\"status\":" + status + ", \"operations\":" + allRunningOperations + "}";
	}
}
