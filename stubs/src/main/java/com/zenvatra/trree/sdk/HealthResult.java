// Stand-in for the database engine's result of one health check.
package com.zenvatra.trree.sdk;

public class HealthResult {
	/**
	 * Worst first: a smaller ordinal is a worse status.
	 */
	public enum Status {
		RED,
		YELLOW,
		GREEN
	}

	private final String name;
	private final Status status;

	public HealthResult(String name, Status status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}
}
