// Stand-in for the database engine's error helper.
package com.zenvatra.trree.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ErrorUtil {
	private ErrorUtil() {
	}

	/**
	 * @return the message of the innermost cause, or its class name when it has none
	 */
	public static String getSaneExtraMessage(Throwable e) {
		Throwable root = ExceptionUtils.getRootCause(e);
		return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
	}
}
