/*
 * Lazily builds one thread pool per provider instance and hands it out, creating it on the first
 * call under the instance lock.
 */
package com.alibaba.sdk.android.httpdns.stats;

import vendor.strings.decoder.StringDecoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorProvider {
    private final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, StringDecoder.decode(""));
            result.setDaemon(false);
            return result;
        }
    };
    private ExecutorService executor;

    public synchronized ExecutorService getExecutorService() {
        if (executor == null) {
            // With no core threads and a SynchronousQueue, each task either reuses an idle thread
            // or starts a new one, with no upper bound. Idle threads exit after one second. The
            // threads are non-daemon and all share one decoded name.
            executor =
                    new ThreadPoolExecutor(
                            0 /* corePoolSize */,
                            Integer.MAX_VALUE /* maximumPoolSize */,
                            1 /* thread timeout */,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<>(),
                            threadFactory);
        }
        return executor;
    }
}
