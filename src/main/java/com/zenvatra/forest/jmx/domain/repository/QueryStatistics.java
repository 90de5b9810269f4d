package com.zenvatra.forest.jmx.domain.repository;

/**
 * Counts of the slow and of the suboptimal queries a repository's monitor has seen.
 */
public class QueryStatistics {
    private final long slow;
    private final long suboptimal;

    public QueryStatistics(long slow, long suboptimal) {
        this.slow = slow;
        this.suboptimal = suboptimal;
    }

    public long getSlow() {
        return slow;
    }

    public long getSuboptimal() {
        return suboptimal;
    }
}
