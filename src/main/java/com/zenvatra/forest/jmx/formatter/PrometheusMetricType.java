package com.zenvatra.forest.jmx.formatter;

/**
 * Prometheus metric types; the TYPE line uses the lower-case name.
 */
public enum PrometheusMetricType {
    GAUGE,
    COUNTER;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
