/*
 * Holds the page cache hit and miss counters as nullable Longs and writes them as Prometheus
 * counters. fillPrometheusFileds adds them to a map that a caller can fill with other series
 * before one parse, and fillPrometheusData renders just these two.
 */
package com.zenvatra.forest.jmx.domain;

import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits and misses of the engine's page cache; unset while the engine has no such counters.
 */
public class GlobalPageCacheStatistics {
    private Long cacheHit;
    private Long cacheMiss;

    public Long getCacheHit() {
        return cacheHit;
    }

    public void setCacheHit(Long cacheHit) {
        this.cacheHit = cacheHit;
    }

    public Long getCacheMiss() {
        return cacheMiss;
    }

    public void setCacheMiss(Long cacheMiss) {
        this.cacheMiss = cacheMiss;
    }

    /**
     * Unset counters give no series.
     */
    public void fillPrometheusFileds(Map<PrometheusFormatField, Object> metrics) {
        // With both counters unset nothing is put, and fillPrometheusData then returns an empty
        // string.
        if (cacheHit != null) {
            metrics.put(new PrometheusFormatField("graphdb_cache_hit", PrometheusMetricType.COUNTER,
                    "Number of page cache hits.", ""), cacheHit);
        }
        if (cacheMiss != null) {
            metrics.put(new PrometheusFormatField("graphdb_cache_miss", PrometheusMetricType.COUNTER,
                    "Number of page cache misses.", ""), cacheMiss);
        }
    }

    public String fillPrometheusData() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        fillPrometheusFileds(metrics);
        return PrometheusFormatField.parse(metrics);
    }
}
