package com.zenvatra.forest.jmx.formatter;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One series of a Prometheus metric family: the metric name, its type and help text, and the
 * label block of the series such as {repo="r1"} ("" for none). Two fields are the same series when
 * name and labels match.
 */
public class PrometheusFormatField {
    public static final PrometheusFormatField BACKUP_OPERATION_CREATING = new PrometheusFormatField(
            "graphdb_create_backup_operation", PrometheusMetricType.GAUGE, "Id of the backup being created.", "");
    public static final PrometheusFormatField BACKUP_OPERATION_RESTORING = new PrometheusFormatField(
            "graphdb_restore_backup_operation", PrometheusMetricType.GAUGE, "Id of the backup being restored.", "");

    private final String prometheusField;
    private final PrometheusMetricType prometheusType;
    private final String prometheusHelp;
    private final String prometheusLabels;

    public PrometheusFormatField(String prometheusField, PrometheusMetricType prometheusType, String prometheusHelp,
                                 String prometheusLabels) {
        this.prometheusField = prometheusField;
        this.prometheusType = prometheusType;
        this.prometheusHelp = prometheusHelp;
        this.prometheusLabels = prometheusLabels;
    }

    public String getPrometheusField() {
        return prometheusField;
    }

    public String getPrometheusType() {
        return prometheusType.toString();
    }

    public String getPrometheusHelp() {
        return prometheusHelp;
    }

    public String getPrometheusLabels() {
        return prometheusLabels;
    }

    /**
     * Prometheus text exposition: per metric family, sorted by name, one HELP and one TYPE line,
     * then its series sorted by labels.
     */
    public static String parse(Map<PrometheusFormatField, Object> metrics) {
        Map<String, Map<String, Object>> families = new TreeMap<>();
        Map<String, PrometheusFormatField> heads = new TreeMap<>();
        metrics.forEach((field, value) -> {
            families.computeIfAbsent(field.prometheusField, name -> new TreeMap<>()).put(field.prometheusLabels, value);
            heads.putIfAbsent(field.prometheusField, field);
        });
        StringBuilder text = new StringBuilder();
        families.forEach((name, series) -> {
            PrometheusFormatField head = heads.get(name);
            text.append("# HELP ").append(name).append(' ').append(head.prometheusHelp).append('\n');
            text.append("# TYPE ").append(name).append(' ').append(head.getPrometheusType()).append('\n');
            series.forEach((labels, value) -> text.append(name).append(labels).append(' ').append(value).append('\n'));
        });
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrometheusFormatField other && prometheusField.equals(other.prometheusField)
                && prometheusLabels.equals(other.prometheusLabels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prometheusField, prometheusLabels);
    }
}
