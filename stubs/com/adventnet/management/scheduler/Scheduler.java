/*
 * Stand-in for the outside framework's scheduler: runs each task at the time it is given, on a
 * pool of daemon threads, and cancels a task that has not run yet.
 */
package com.adventnet.management.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler {
    private final String name;
    private final int threads;
    private final Map<Runnable, Future> tasks = new ConcurrentHashMap<>();
    private ScheduledThreadPoolExecutor executor = null;

    private Scheduler(String name, int threads) {
        this.name = name;
        this.threads = Math.max(1, threads);
    }

    public static Scheduler createScheduler(String name, int threads) {
        return new Scheduler(name, threads);
    }

    public void start() {
        AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void scheduleTask(Runnable task, long timeInMillis) {
        tasks.put(task, executor.schedule(() -> {
            tasks.remove(task);
            task.run();
        }, timeInMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
    }

    /**
     * Tasks already scheduled still run; then the threads end.
     */
    public void stop() {
        executor.shutdown();
    }

    public void removeTask(Runnable task) {
        Future future = tasks.remove(task);
        if (future != null) {
            future.cancel(false);
        }
    }
}
