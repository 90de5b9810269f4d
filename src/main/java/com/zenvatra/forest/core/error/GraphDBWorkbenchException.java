package com.zenvatra.forest.core.error;

/**
 * A failure of a workbench operation; its message is shown to the user.
 */
public class GraphDBWorkbenchException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GraphDBWorkbenchException(String message) {
		super(message);
	}

	public GraphDBWorkbenchException(String message, Throwable cause) {
		super(message, cause);
	}
}
