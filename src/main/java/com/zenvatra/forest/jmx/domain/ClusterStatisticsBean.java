/*
 * Holds five node counts of a cluster, read from JMX composite data, and renders them as
 * Prometheus gauges. fillCompositeData must run first, or the getters and the text give zeros.
 * fillPrometheusData builds one unlabelled series per count and leaves the layout to
 * PrometheusFormatField.parse.
 */
package com.zenvatra.forest.jmx.domain;

import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;

import java.util.HashMap;
import java.util.Map;

import javax.management.openmbean.CompositeData;

/**
 * How many nodes the cluster has and how many of them are in sync, syncing, out of sync or
 * disconnected.
 */
public class ClusterStatisticsBean {
    private long nodesInCluster;
    private long nodesInSync;
    private long nodesSyncing;
    private long nodesOutOfSync;
    private long nodesDisconnected;

    /**
     * The composite data's items carry the property names.
     */
    public void fillCompositeData(CompositeData data) {
        // A key the composite type lacks throws InvalidKeyException, and a null item fails on
        // unboxing; fields assigned before the failing line keep their new values.
        nodesInCluster = (Long) data.get("nodesInCluster");
        nodesInSync = (Long) data.get("nodesInSync");
        nodesSyncing = (Long) data.get("nodesSyncing");
        nodesOutOfSync = (Long) data.get("nodesOutOfSync");
        nodesDisconnected = (Long) data.get("nodesDisconnected");
    }

    public String fillPrometheusData() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        gauge(metrics, "graphdb_nodes_in_cluster", "Number of nodes in the cluster.", nodesInCluster);
        gauge(metrics, "graphdb_nodes_in_sync", "Number of nodes in sync.", nodesInSync);
        gauge(metrics, "graphdb_nodes_syncing", "Number of nodes syncing.", nodesSyncing);
        gauge(metrics, "graphdb_nodes_out_of_sync", "Number of nodes out of sync.", nodesOutOfSync);
        gauge(metrics, "graphdb_nodes_disconnected", "Number of disconnected nodes.", nodesDisconnected);
        // parse sorts families by name, so the text lists disconnected, in cluster, in sync, out
        // of sync and then syncing, whatever the order of the calls above.
        return PrometheusFormatField.parse(metrics);
    }

    private static void gauge(Map<PrometheusFormatField, Object> metrics, String name, String help, long value) {
        metrics.put(new PrometheusFormatField(name, PrometheusMetricType.GAUGE, help, ""), value);
    }

    public long getNodesInCluster() {
        return nodesInCluster;
    }

    public long getNodesInSync() {
        return nodesInSync;
    }

    public long getNodesSyncing() {
        return nodesSyncing;
    }

    public long getNodesOutOfSync() {
        return nodesOutOfSync;
    }

    public long getNodesDisconnected() {
        return nodesDisconnected;
    }
}
