/*
 * Detects a stalled thread with a heartbeat. A watchdog thread posts a reset task to the watched
 * thread through a ThreadPoster, then sleeps one interval. If the counter is still nonzero when it
 * wakes, it treats that as a stall. A stall is passed to the listener at most once until the reset
 * task runs again. It is passed only if the ActivityManager, when one is available, lists a
 * not-responding process, and, unless ignoreDebugger is set, no debugger is attached.
 */
package cn.jiguang.crash2;

import android.content.Context;

import cn.jiguang.identity2.AnrError;
import cn.jiguang.log3.Logger2;
import cn.jiguang.tasks.TaskCallback;

import encoded.strings.decoder.StringDecoder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AnrWatchdog extends Thread {
    private final long intervalMillis;
    private final boolean ignoreDebugger;
    private final AnrListener listener;
    private final ThreadPoster sampler;
    private final Context context;
    /**
     * Milliseconds added since the last reset. A value of 0 means the reset task has run, so the
     * next loop posts a fresh one.
     */
    private final AtomicLong elapsed = new AtomicLong(0L);
    /**
     * Set once a stall has been handled, whether reported or skipped because of a debugger, so one
     * stall is not handled twice before the watched thread resets it.
     */
    private final AtomicBoolean reported = new AtomicBoolean(false);
    // Runs on the watched thread; clears the counters once that thread gets to it.
    private final TaskCallback resetTask = new TaskCallback() {
        @Override
        public void execute() {
            elapsed.set(0);
            reported.set(false);
        }
    };

    /**
     * Uses a MainThreadPoster as the sampler, so the thread it posts to is the one watched.
     */
    public AnrWatchdog(long intervalMillis, boolean ignoreDebugger, AnrListener listener, Context context) {
        this(intervalMillis, ignoreDebugger, listener, new MainThreadPoster(), context);
    }

    public AnrWatchdog(long intervalMillis, boolean ignoreDebugger, AnrListener listener, ThreadPoster sampler, Context context) {
        this.ignoreDebugger = ignoreDebugger;
        this.listener = listener;
        this.intervalMillis = intervalMillis;
        this.sampler = sampler;
        this.context = context;
    }

    @Override
    public void run() {
        setName(StringDecoder.decode(""));
        long interval = intervalMillis;
        while (!isInterrupted()) {
            long elapsedValue = elapsed.get();
            // Posts only when elapsed was 0. While the watched thread stays blocked, elapsed grows
            // (10000, 20000, ...) and no further reset tasks pile up in its queue.
            boolean justStart = elapsedValue == 0;
            elapsed.addAndGet(interval);
            if (justStart) {
                sampler.post(resetTask);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException cleared, before
                // the thread exits.
                Thread.currentThread().interrupt();
                Logger2.warn(StringDecoder.decode(""), String.format(StringDecoder.decode(""), e.getMessage()));
                return;
            }
            // The reset task has not run within one interval: the watched thread is blocked.
            if (elapsed.get() != 0 && !reported.get()) {
                if (ignoreDebugger || (!android.os.Debug.isDebuggerConnected() && !android.os.Debug.waitingForDebugger())) {
                    android.app.ActivityManager iActivityManagerService = (android.app.ActivityManager) context.getSystemService(StringDecoder.decode(""));
                    if (iActivityManagerService != null) {
                        List<android.app.ActivityManager.ProcessErrorStateInfo> iErrors = iActivityManagerService.getProcessesInErrorState();
                        // Uses continue without setting reported, so the check repeats on the next
                        // interval for as long as the stall lasts.
                        if (iErrors == null) continue;
                        boolean hasAnr = false;
                        for (android.app.ActivityManager.ProcessErrorStateInfo iError : iErrors) {
                            if (iError.condition == android.app.ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                                hasAnr = true;
                                break;
                            }
                        }
                        // No process is in the not-responding state yet. This path also leaves
                        // reported false so the next pass can try again.
                        if (!hasAnr) continue;
                    }
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                    final String msg = StringDecoder.decode("") + intervalMillis + StringDecoder.decode("");
                    AnrError anrEvent = new AnrError(msg, sampler.getThread());
                    listener.onAnr(anrEvent);
                    interval = intervalMillis;
                } else {
                    Logger2.warn(StringDecoder.decode(""),StringDecoder.decode(""));
                }
                // Reached from both the report branch and the debugger branch, so either one stops
                // repeat handling of this stall.
                reported.set(true);
            }
        }
    }

    public interface AnrListener {
        void onAnr(AnrError anrEvent);
    }
}
