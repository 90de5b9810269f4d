/*
 * Gathers a repository's monitor figures through setters and writes them as seven unlabelled
 * Prometheus series: slow and suboptimal query counts and entity pool reads and writes as
 * counters, and active transactions, open connections and pool size as gauges.
 * fillPrometheusFileds adds them to a map that may already hold other series, while
 * fillPrometheusData renders them alone through PrometheusFormatField.parse.
 */
package com.zenvatra.forest.jmx.domain.repository;

import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;

import java.util.HashMap;
import java.util.Map;

/**
 * A repository's monitor statistics: queries, transactions, connections and entity pool.
 */
public class RepositoryMonitorStatisticsBean {
    private QueryStatistics queries;
    private Long activeTransactions;
    private Long openConnections;
    private EntityPoolStatistics entityPool;

    public QueryStatistics getQueries() {
        return queries;
    }

    public void setQueries(QueryStatistics queries) {
        this.queries = queries;
    }

    public Long getActiveTransactions() {
        return activeTransactions;
    }

    public void setActiveTransactions(Long activeTransactions) {
        this.activeTransactions = activeTransactions;
    }

    public Long getOpenConnections() {
        return openConnections;
    }

    public void setOpenConnections(Long openConnections) {
        this.openConnections = openConnections;
    }

    public EntityPoolStatistics getEntityPool() {
        return entityPool;
    }

    public void setEntityPool(EntityPoolStatistics entityPool) {
        this.entityPool = entityPool;
    }

    /**
     * Puts the series without labels.
     */
    public void fillPrometheusFileds(Map<PrometheusFormatField, Object> metrics) {
        // queries and entityPool must be set before this runs, or dereferencing them throws a
        // NullPointerException; the two Long fields may stay null.
        put(metrics, "graphdb_slow_queries_count", PrometheusMetricType.COUNTER, "Number of slow queries.", queries.getSlow());
        put(metrics, "graphdb_suboptimal_queries_count", PrometheusMetricType.COUNTER,
                "Number of queries that combine parts sharing no variable.", queries.getSuboptimal());
        // A null count is put as is, and parse appends it as the text null, giving a line such as
        // graphdb_active_transactions null.
        put(metrics, "graphdb_active_transactions", PrometheusMetricType.GAUGE, "Number of active transactions.",
                activeTransactions);
        put(metrics, "graphdb_open_connections", PrometheusMetricType.GAUGE, "Number of open connections.", openConnections);
        put(metrics, "graphdb_epool_reads", PrometheusMetricType.COUNTER, "Number of entity pool reads.", entityPool.getReads());
        put(metrics, "graphdb_epool_writes", PrometheusMetricType.COUNTER, "Number of entity pool writes.",
                entityPool.getWrites());
        put(metrics, "graphdb_epool_size", PrometheusMetricType.GAUGE, "Number of entities.", entityPool.getSize());
    }

    private static void put(Map<PrometheusFormatField, Object> metrics, String name, PrometheusMetricType type,
                            String help, Object value) {
        // With no labels, putting a series into a map that already holds one of the same name
        // replaces it, since equality uses only name and labels; so figures of two repositories
        // cannot share one map.
        metrics.put(new PrometheusFormatField(name, type, help, ""), value);
    }

    public String fillPrometheusData() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        fillPrometheusFileds(metrics);
        return PrometheusFormatField.parse(metrics);
    }
}
