/*
 * Owns four static executors with daemon threads: a six-thread pool whose queue orders work by
 * priority and then by submission, a one-thread scheduler, a two-thread backup pool and a
 * one-thread cookie pool. Callers reach them only through the static submit methods.
 */
package anet.channel.thread;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.FutureTask;

/**
 * The network SDK's thread pools: prioritized request work, scheduled work, backup and cookie work.
 */
public class ThreadPoolExecutorFactory {

    public enum Priority {
        HIGH, NORMAL, LOW
    }

    /**
     * Threads are named prefix plus a counter, e.g. anet-normal1, anet-normal2, and as daemons
     * they do not keep the JVM alive.
     */
    private static ThreadFactory factory(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Core equals max and the queue is unbounded, so at most six tasks run and the rest wait in
     * priority order.
     */
    private static final ThreadPoolExecutor normal = new ThreadPoolExecutor(6, 6, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), factory("anet-normal"));
    private static final ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1, factory("anet-scheduled"));
    private static final ThreadPoolExecutor backup = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), factory("anet-backup"));
    private static final ThreadPoolExecutor cookie = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), factory("anet-cookie"));
    private static final AtomicInteger order = new AtomicInteger();

    static {
        // Idle threads of these three pools end after 60 seconds; the scheduler keeps its thread.
        normal.allowCoreThreadTimeOut(true);
        backup.allowCoreThreadTimeOut(true);
        cookie.allowCoreThreadTimeOut(true);
    }

    /** A task ordered by priority, then by submission. */
    private static class PriorityTask extends FutureTask<Object> implements Comparable<PriorityTask> {
        final int priority;
        final int seq = order.incrementAndGet();

        PriorityTask(Runnable r, Priority p) {
            super(r, null);
            this.priority = p.ordinal();
        }

        @Override
        public int compareTo(PriorityTask o) {
            // Lower ordinal runs first, HIGH (0) before NORMAL (1) before LOW (2); equal
            // priorities fall back to the seq taken at construction, i.e. submission order.
            return priority != o.priority ? priority - o.priority : seq - o.seq;
        }
    }

    public static Future<?> submitPriorityTask(Runnable r, Priority p) {
        PriorityTask t = new PriorityTask(r, p == null ? Priority.NORMAL : p);
        // Uses execute, not submit, because the PriorityTask itself must enter the
        // PriorityBlockingQueue. submit would wrap it in a FutureTask that is not Comparable, and
        // the queue would throw ClassCastException.
        normal.execute(t);
        return t;
    }

    public static Future<?> submitScheduledTask(Runnable r, long delay, TimeUnit unit) {
        return scheduled.schedule(r, delay, unit);
    }

    public static Future<?> submitBackupTask(Runnable r) {
        return backup.submit(r);
    }

    public static Future<?> submitCookieMonitor(Runnable r) {
        return cookie.submit(r);
    }

    /**
     * The order keeps core at or below max at each step, since ThreadPoolExecutor rejects a max
     * below core. E.g. going from 6 to 10 raises max first, and from 6 to 4 lowers core first.
     */
    public static void setNormalExecutorPoolSize(int size) {
        if (size > normal.getMaximumPoolSize()) {
            normal.setMaximumPoolSize(size);
            normal.setCorePoolSize(size);
        } else {
            normal.setCorePoolSize(size);
            normal.setMaximumPoolSize(size);
        }
    }
}
