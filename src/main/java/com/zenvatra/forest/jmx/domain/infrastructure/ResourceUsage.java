/*
 * Collects this JVM's resource figures in steps: each method named after an MXBean reads one group
 * of values into fields, and setStorageMemory attaches directory sizes measured elsewhere. Nothing
 * is read at construction, so until a step runs its primitive fields stay zero and the nullable
 * ones null. The fill methods therefore export only what the steps called before them gathered, as
 * unlabelled gauges plus one counter, rendered by PrometheusFormatField.parse.
 */
package com.zenvatra.forest.jmx.domain.infrastructure;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;
import com.zenvatra.forest.jmx.formatter.PrometheusFormatField;
import com.zenvatra.forest.jmx.formatter.PrometheusMetricType;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory, threads, CPU load, classes, garbage collections and file descriptors of this JVM, from
 * its MXBeans, and the storage of its directories. File descriptors stay unset where the system
 * does not report them.
 */
public class ResourceUsage {
    private long heapUsed;
    private long heapCommitted;
    private long heapMax;
    private long nonHeapUsed;
    private long nonHeapCommitted;
    private int threadCount;
    private int daemonThreadCount;
    private double cpuLoad;
    private double systemCpuLoad;
    private int classCount;
    private long gcCount;
    /**
     * Null until getFileDescriptorsFromMXBean runs on a JVM whose operating system bean is the
     * Unix one; it is set together with maxFileDescriptors.
     */
    private Long openFileDescriptors;
    private Long maxFileDescriptors;
    /**
     * Set from outside; while null no storage series are written.
     */
    private StorageMemory storageMemory;

    public void getMemoryUsageFromMXBean() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        heapUsed = heap.getUsed();
        heapCommitted = heap.getCommitted();
        // MemoryUsage gives -1 here when the heap has no defined maximum, and that value is
        // exported as is.
        heapMax = heap.getMax();
        nonHeapUsed = nonHeap.getUsed();
        nonHeapCommitted = nonHeap.getCommitted();
    }

    public void getThreadCountFromMXBean() {
        threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
        daemonThreadCount = ManagementFactory.getThreadMXBean().getDaemonThreadCount();
    }

    /**
     * In percent; negative when the system cannot tell yet.
     */
    public void getCpuLoadFromMXBean() {
        // Only the com.sun.management bean has the load methods; otherwise both loads keep their
        // earlier values, zero at first.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            // The bean gives a fraction, so a load of 0.25 becomes 25.0.
            cpuLoad = os.getProcessCpuLoad() * 100;
            systemCpuLoad = os.getCpuLoad() * 100;
        }
    }

    public void getClassCountFromMXBean() {
        classCount = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
    }

    public void getGcCountFromMXBean() {
        gcCount = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount).filter(count -> count > 0).sum();
    }

    public void getFileDescriptorsFromMXBean() {
        // Only Unix-like systems provide this bean; elsewhere both fields stay null and their two
        // series are left out.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof UnixOperatingSystemMXBean os) {
            openFileDescriptors = os.getOpenFileDescriptorCount();
            maxFileDescriptors = os.getMaxFileDescriptorCount();
        }
    }

    public void fillPrometheusFileds(Map<PrometheusFormatField, Object> metrics) {
        gauge(metrics, "graphdb_heap_used_bytes", "Used heap memory.", heapUsed);
        gauge(metrics, "graphdb_heap_committed_bytes", "Committed heap memory.", heapCommitted);
        gauge(metrics, "graphdb_heap_max_bytes", "Maximum heap memory.", heapMax);
        gauge(metrics, "graphdb_nonheap_used_bytes", "Used non-heap memory.", nonHeapUsed);
        gauge(metrics, "graphdb_nonheap_committed_bytes", "Committed non-heap memory.", nonHeapCommitted);
        gauge(metrics, "graphdb_threads_count", "Number of live threads.", threadCount);
        gauge(metrics, "graphdb_daemon_threads_count", "Number of live daemon threads.", daemonThreadCount);
        gauge(metrics, "graphdb_cpu_load", "CPU load of this process in percent.", cpuLoad);
        gauge(metrics, "graphdb_system_cpu_load", "CPU load of the whole system in percent.", systemCpuLoad);
        gauge(metrics, "graphdb_class_count", "Number of loaded classes.", classCount);
        // The only counter here; every other series in this method is a gauge.
        metrics.put(new PrometheusFormatField("graphdb_gc_count", PrometheusMetricType.COUNTER,
                "Number of garbage collections.", ""), gcCount);
        // maxFileDescriptors is checked only through openFileDescriptors, since both are assigned
        // in the same step.
        if (openFileDescriptors != null) {
            gauge(metrics, "graphdb_open_file_descriptors", "Number of open file descriptors.", openFileDescriptors);
            gauge(metrics, "graphdb_max_file_descriptors", "Maximum number of file descriptors.", maxFileDescriptors);
        }
        // The StorageMemory getters give zero for any directory whose calculate method was not
        // called, so partial measurement still writes all six series.
        if (storageMemory != null) {
            gauge(metrics, "graphdb_data_dir_used_bytes", "Bytes in the data directory.", storageMemory.getDataDirUsed());
            gauge(metrics, "graphdb_data_dir_free_bytes", "Free bytes on the data directory's disk.",
                    storageMemory.getDataDirFree());
            gauge(metrics, "graphdb_work_dir_used_bytes", "Bytes in the work directory.", storageMemory.getWorkDirUsed());
            gauge(metrics, "graphdb_work_dir_free_bytes", "Free bytes on the work directory's disk.",
                    storageMemory.getWorkDirFree());
            gauge(metrics, "graphdb_logs_dir_used_bytes", "Bytes in the logs directory.", storageMemory.getLogsDirUsed());
            gauge(metrics, "graphdb_logs_dir_free_bytes", "Free bytes on the logs directory's disk.",
                    storageMemory.getLogsDirFree());
        }
    }

    /**
     * The value is an Object so ints, longs, doubles and Longs all fit; parse appends each by its
     * string form, so a CPU load prints as e.g. 25.0.
     */
    private static void gauge(Map<PrometheusFormatField, Object> metrics, String name, String help, Object value) {
        metrics.put(new PrometheusFormatField(name, PrometheusMetricType.GAUGE, help, ""), value);
    }

    public String fillPrometheusData() {
        Map<PrometheusFormatField, Object> metrics = new HashMap<>();
        fillPrometheusFileds(metrics);
        return PrometheusFormatField.parse(metrics);
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapCommitted() {
        return heapCommitted;
    }

    public long getHeapMax() {
        return heapMax;
    }

    public long getNonHeapUsed() {
        return nonHeapUsed;
    }

    public long getNonHeapCommitted() {
        return nonHeapCommitted;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getDaemonThreadCount() {
        return daemonThreadCount;
    }

    public double getCpuLoad() {
        return cpuLoad;
    }

    public double getSystemCpuLoad() {
        return systemCpuLoad;
    }

    public int getClassCount() {
        return classCount;
    }

    public long getGcCount() {
        return gcCount;
    }

    public Long getOpenFileDescriptors() {
        return openFileDescriptors;
    }

    public Long getMaxFileDescriptors() {
        return maxFileDescriptors;
    }

    public StorageMemory getStorageMemory() {
        return storageMemory;
    }

    public void setStorageMemory(StorageMemory storageMemory) {
        this.storageMemory = storageMemory;
    }
}
