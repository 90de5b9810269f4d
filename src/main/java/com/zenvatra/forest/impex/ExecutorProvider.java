package com.zenvatra.forest.impex;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Runs the import tasks in the background, one at a time per repository so that each counts only
 * its own statements, and counts per repository those not finished yet.
 */
@Component
public class ExecutorProvider {
    private final ThreadFactory threads = new ThreadFactoryBuilder().setNameFormat("import-%d").setDaemon(true).build();
    private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> unfinished = new ConcurrentHashMap<>();

    public void submit(String repositoryId, Runnable task) {
        AtomicLong count = unfinished.computeIfAbsent(repositoryId, id -> new AtomicLong());
        count.incrementAndGet();
        executors.computeIfAbsent(repositoryId, id -> Executors.newSingleThreadExecutor(threads)).execute(() -> {
            try {
                task.run();
            } finally {
                count.decrementAndGet();
            }
        });
    }

    public long getNumberOfTasks(String repositoryId) {
        AtomicLong count = unfinished.get(repositoryId);
        return count == null ? 0 : count.get();
    }
}
