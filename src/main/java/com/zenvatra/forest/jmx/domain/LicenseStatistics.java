/*
 * Holds the days left on the licence and exposes them as one unlabelled Prometheus gauge, either
 * into a map shared with other statistics or as text of its own.
 */
package com.zenvatra.forest.jmx.domain;

import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;

import java.util.HashMap;
import java.util.Map;

/**
 * Days left until the licence expires.
 */
public class LicenseStatistics {
    private long daysLeft;

    public long getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(long daysLeft) {
        this.daysLeft = daysLeft;
    }

    public void fillPrometheusFileds(Map<PrometheusFormatField, Object> metrics) {
        // Always put, so an object whose days were never set reports 0.
        metrics.put(new PrometheusFormatField("graphdb_license_days_left", PrometheusMetricType.GAUGE,
                "Days left until the license expires.", ""), daysLeft);
    }

    public String fillPrometheusData() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        fillPrometheusFileds(metrics);
        return PrometheusFormatField.parse(metrics);
    }
}
