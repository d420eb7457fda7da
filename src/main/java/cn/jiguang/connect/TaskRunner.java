/*
 * Runs submitted Callables on a fixed-size pool, keeping submissions at least delayMillis apart. A
 * submit that falls inside the spacing window becomes message 233 on a handler with its own looper
 * thread, and that handler passes it to the pool at the scheduled uptime. getResult blocks on a
 * latch. The latch is released either by setResult with a non-null value or by afterExecute once
 * nothing is running, queued or scheduled. The first non-null result is kept, passed to the
 * listener, and shuts the pool and looper down at once.
 */
package cn.jiguang.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import protect.protect.strings.StringDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.jiguang.log3.Logger2;
import cn.jiguang.tasks.NamedThreadFactory;

public class TaskRunner {
    private final ThreadPoolExecutor executor;
    private final ResultListener<Object> listener;
    private final Handler handler;
    private final int delayMillis;
    /**
     * Starts true, so getResult called before any submit returns null at once instead of waiting.
     */
    private final AtomicBoolean finished = new AtomicBoolean(true);
    private volatile long lastSubmitTime = 0L;
    /**
     * Replaced by getResult after it has fired, so a later wait blocks again.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    private Object result;

    public TaskRunner(int poolSize, int delayMillis, ResultListener<Object> resultListener, String threadName) {
        this.delayMillis = delayMillis;
        this.listener = resultListener;
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new NamedThreadFactory(threadName)){

            @Override
            public void afterExecute(Runnable runnable, Throwable throwable) {
                // Marks the runner finished once nothing is running, queued or scheduled.
                int idle;
                try {
                    // The worker calling afterExecute still counts as active, so a count above 1
                    // means another task is running. Pending message 233 means a spaced submission
                    // has not reached the pool yet.
                    if (this.getActiveCount() > 1 || !this.getQueue().isEmpty() || TaskRunner.getHandler(TaskRunner.this).hasMessages(233)) {
                        idle = 0;
                    } else {
                        idle = 1;
                    }
                }
                catch (Throwable ignored) {
                    // If the check itself throws, the pool is treated as idle so waiters are not
                    // left blocked.
                    idle = 1;
                }
                if (idle != 0) {
                    try {
                        TaskRunner.getFinished(TaskRunner.this).set(true);
                        TaskRunner.getLatch(TaskRunner.this).countDown();
                    }
                    catch (Throwable ignored) {}
                }
            }
        };
        this.handler = new SubmitHandler(this.executor);
    }

    public static Handler getHandler(TaskRunner taskRunner) {
        return taskRunner.handler;
    }

    /**
     * Example with delayMillis 500: last=1000, now=1200 gives next=1500, which is stored and
     * returned, so the task is scheduled for 1500. At now=2000, next=1500 is already past, so now
     * is stored and -1 means run immediately. Being synchronized, concurrent submits each get
     * their own slot.
     */
    private synchronized long nextSendTime(long delayMillis) {
        long nextTime = this.lastSubmitTime + delayMillis;
        long now = SystemClock.uptimeMillis();
        if (nextTime < now) {
            this.lastSubmitTime = now;
            return -1L;
        }
        this.lastSubmitTime = nextTime;
        return nextTime;
    }

    public static AtomicBoolean getFinished(TaskRunner taskRunner) {
        return taskRunner.finished;
    }

    public static Looper createLooper() {
        return TaskRunner.startLooperThread();
    }

    public static CountDownLatch getLatch(TaskRunner taskRunner) {
        return taskRunner.latch;
    }

    /**
     * getLooper blocks until the thread has prepared its looper and returns null if the thread
     * ended first; then the main looper is used. Quitting the main looper in shutdown then throws,
     * and that is caught there.
     */
    private static Looper startLooperThread() {
        HandlerThread handlerThread = new HandlerThread(StringDecoder.decode("")){

            @Override
            public void run() {
                try {
                    super.run();
                }
                catch (Throwable ignored) {
                    // empty catch block
                }
            }
        };
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return looper;
    }

    /**
     * A timeout of -1 waits with no limit. An interrupt ends the wait, and whatever result is
     * stored is returned, possibly null.
     */
    public Object getResult(long timeoutMillis) {
        if (this.hasResult()) {
            return this.result;
        }
        if (this.finished.get()) {
            return null;
        }
        try {
            if (timeoutMillis != -1L) {
                this.latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                this.latch.await();
            }
        }
        catch (InterruptedException ignored) {
            // empty catch block
        }
        if (this.latch.getCount() == 0L) {
            this.latch = new CountDownLatch(1);
        }
        return this.result;
    }

    /**
     * Null values are ignored, and once a result is stored later calls do nothing, so only the
     * first non-null value reaches the listener.
     */
    public void setResult(Object value) {
        if (this.hasResult()) {
            return;
        }
        if (value != null) {
            this.result = value;
            this.latch.countDown();
            if (this.listener != null) {
                this.listener.onResult(this.result);
            }
            // shutdownNow interrupts other tasks still running, since a result has already been
            // found.
            this.shutdown(true);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    public void submit(Callable<?> callable) {
        try {
            long nextTime = this.nextSendTime(this.delayMillis);
            // Cleared before scheduling so that a getResult call arriving now waits for this task.
            this.finished.set(false);
            if (nextTime < 0L) {
                this.executor.submit(callable);
            } else {
                Message message = Message.obtain();
                message.what = 233;
                message.obj = callable;
                this.handler.sendMessageAtTime(message, nextTime);
            }
        }
        catch (Throwable ignored) {
            // empty catch block
        }
    }

    public void shutdown(boolean immediately) {
        // Pending spaced submissions are removed first so the handler cannot pass them to a pool
        // that is shutting down.
        this.handler.removeMessages(233);
        if (!this.executor.isShutdown()) {
            if (immediately) {
                this.executor.shutdownNow();
            } else {
                this.executor.shutdown();
            }
        }
        try {
            // Quitting the looper ends the handler thread; submits after this call no longer run
            // anything.
            this.handler.getLooper().quit();
        }
        catch (Throwable ignored) {
            // empty catch block
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    public boolean hasResult() {
        return this.result != null;
    }

    /**
     * Drops queued and scheduled tasks but leaves running ones alone, so a running task can still
     * call setResult.
     */
    public void clearQueue() {
        try {
            if (this.executor != null) {
                this.executor.getQueue().clear();
                this.handler.removeMessages(233);
            }
        }
        catch (Throwable throwable) {
            Log.w(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
        }
    }

    /**
     * Each instance starts its own looper thread through createLooper. It submits the callable
     * carried by a message to the pool, or only logs if the pool is already shut down.
     */
    public static class SubmitHandler
    extends Handler {
        private final ExecutorService executor;

        public SubmitHandler(ExecutorService executorService) {
            super(TaskRunner.createLooper());
            this.executor = executorService;
        }

        @Override
        public void handleMessage(Message message) {
            try {
                if (!this.executor.isShutdown()) {
                    this.executor.submit((Callable)message.obj);
                } else {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
            catch (Throwable throwable) {
                Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + throwable);
            }
        }
    }

}
