/*
 * Runs one callback on the main thread once delay milliseconds of uptime have passed, waking at
 * most every interval milliseconds to recheck. Each start replaces the previous countdown, and
 * stop cancels it. The Runnable held in step marks the live countdown: only the run that is still
 * step may clear it and fire.
 */
package cn.jpush.android.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down on the main thread in steps of {@code interval} and tells its listener when {@code delay} has passed.
 */
public class CountdownTimer {

    public interface TickListener {
        void onTick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable step;

    public synchronized void start(final TickListener listener, long delay, final long interval) {
        stop();
        // uptimeMillis does not advance in deep sleep, so time asleep does not count toward delay.
        final long end = SystemClock.uptimeMillis() + delay;
        step = new Runnable() {
            @Override
            public void run() {
                long left = end - SystemClock.uptimeMillis();
                if (left > 0) {
                    // Sleeps no longer than interval; e.g. delay 10000 and interval 3000 wake at
                    // about 3000, 6000 and 9000, then after the last 1000.
                    handler.postDelayed(this, Math.min(left, interval));
                    return;
                }
                synchronized (CountdownTimer.this) {
                    // A run already queued when start or stop replaced step must not fire.
                    if (step != this) {
                        return;
                    }
                    step = null;
                }
                // Called outside the lock, so a slow listener does not block start or stop on
                // other threads.
                listener.onTick();
            }
        };
        handler.postDelayed(step, Math.min(delay, interval));
    }

    public synchronized void stop() {
        if (step != null) {
            handler.removeCallbacks(step);
            step = null;
        }
    }
}
