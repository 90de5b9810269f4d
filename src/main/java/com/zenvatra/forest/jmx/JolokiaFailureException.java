package com.zenvatra.forest.jmx;

/**
 * A Jolokia request that could not be built or run.
 */
public class JolokiaFailureException extends RuntimeException {

    public JolokiaFailureException(Throwable cause) {
        super(cause);
    }
}
