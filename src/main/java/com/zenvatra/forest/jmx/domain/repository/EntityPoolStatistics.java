/*
 * Three figures of an entity pool fixed at construction; RepositoryMonitorStatisticsBean writes
 * reads and writes as counters and size as a gauge.
 */
package com.zenvatra.forest.jmx.domain.repository;

/**
 * Reads, writes and size of a repository's entity pool.
 */
public class EntityPoolStatistics {
    private final long reads;
    private final long writes;
    private final long size;

    public EntityPoolStatistics(long reads, long writes, long size) {
        this.reads = reads;
        this.writes = writes;
        this.size = size;
    }

    public long getReads() {
        return reads;
    }

    public long getWrites() {
        return writes;
    }

    public long getSize() {
        return size;
    }
}
