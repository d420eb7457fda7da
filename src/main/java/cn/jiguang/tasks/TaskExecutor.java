/*
 * Lazily creates one single-thread scheduled pool per name, so tasks under one name run one at a
 * time, ordered by their due time. Every pool key has a counter that goes up when a task is queued
 * and down when it ends, which isPending reads. Long loops go through register, which runs them on
 * a pool keyed "reg-" plus the name and keeps their Future under the bare name so unregister can
 * cancel them.
 */
package cn.jiguang.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The core's named worker threads: each name has one thread that runs its tasks in order.
 */
public class TaskExecutor {

    /**
     * Keyed by name, with null mapped to the empty string.
     */
    private static final Map<String, ScheduledThreadPoolExecutor> pools = new ConcurrentHashMap<>();
    /**
     * Futures of registered loops, keyed by the name without the "reg-" prefix.
     */
    private static final Map<String, Future<?>> registered = new ConcurrentHashMap<>();
    /**
     * Count of queued-or-running tasks per pool key; each entry is created together with its pool.
     */
    private static final Map<String, AtomicInteger> running = new ConcurrentHashMap<>();

    private static ScheduledThreadPoolExecutor pool(final String name) {
        String key = name == null ? "" : name;
        ScheduledThreadPoolExecutor pool = pools.get(key);
        if (pool == null) {
            // Checked again under the lock so two racing callers can't create two pools for one
            // name.
            synchronized (pools) {
                pool = pools.get(key);
                if (pool == null) {
                    pool = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "core-" + key);
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    pools.put(key, pool);
                    // counted reads this entry, so pool must have run for a key before counted is
                    // called with it.
                    running.put(key, new AtomicInteger());
                }
            }
        }
        return pool;
    }

    private static Runnable counted(String name, final Runnable task) {
        final AtomicInteger count = running.get(name == null ? "" : name);
        // Counted at scheduling time, so a delayed task counts as pending before it starts.
        count.incrementAndGet();
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // In finally, so the count also drops when the task throws.
                    count.decrementAndGet();
                }
            }
        };
    }

    public static void execute(String name, Runnable task) {
        execute(name, task, 0, false);
    }

    /** Runs the task on the named thread after delayMs; the flag is kept for the callers' form. */
    public static void execute(String name, Runnable task, int delayMs, boolean unused) {
        if (task == null) {
            return;
        }
        ScheduledExecutorService pool = pool(name);
        // A negative delay is clamped to 0.
        pool.schedule(counted(name, task), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    public static void submit(String name, Runnable task) {
        execute(name, task, 0, false);
    }

    public static void submit(String name, Runnable task, int delayMs, boolean unused) {
        execute(name, task, delayMs, unused);
    }

    public static void schedule(String name, Runnable task, int delayMs) {
        execute(name, task, delayMs, false);
    }

    /** Starts a long-running task (a loop) on its own thread under the name. */
    public static void register(String name, Runnable task) {
        // Cancels an earlier loop under the same name first, so at most one runs per name.
        unregister(name);
        // pool runs before counted, which creates the counter; a null name gives the pool key
        // "reg-null", while the Future is stored under "".
        registered.put(name == null ? "" : name, pool("reg-" + name).submit(counted("reg-" + name, task)));
    }

    public static void unregister(String name) {
        Future<?> f = registered.remove(name == null ? "" : name);
        if (f != null) {
            // cancel(true) interrupts the loop's thread, and the loop stops only if it reacts to
            // the interrupt.
            f.cancel(true);
        }
    }

    /** Whether the named thread still has tasks queued or running. */
    public static boolean isPending(String name) {
        AtomicInteger count = running.get(name == null ? "" : name);
        // A name that was never used has no counter and reports false; for a registered loop the
        // key carries the "reg-" prefix.
        return count != null && count.get() > 0;
    }
}
