package com.zenvatra.forest.jmx.domain.operations;

/**
 * Severity of an active operation, from the mildest to the most severe.
 */
public enum OperationStatus {
    INFORMATION,
    WARNING,
    CRITICAL
}
