package com.zenvatra.forest.core.semantic;

/**
 * The HTTP status and message of a ping between two nodes; an empty message means success.
 */
public class LocationPingResult {
	private final int status;
	private final String message;

	public LocationPingResult(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
