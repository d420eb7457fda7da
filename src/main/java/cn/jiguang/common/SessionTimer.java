/*
 * Sums the running time of a page between pause and resume calls, starting from the given time and
 * running from construction.
 */
package cn.jiguang.common;

/**
 * The shown time of one tracked page: record(true, now) adds the time since the last record when
 * the timer was running, record(false, now) pauses it.
 */
public class SessionTimer {

    private long lastTime;
    private boolean running = true;
    private long totalTime;

    public SessionTimer(long start) {
        this.lastTime = start;
    }

    public void record(boolean keepRunning, long now) {
        if (running) {
            // Negative gaps, such as a clock set back, add 0. For example, start 0,
            // record(false,5) adds 5, record(true,9) adds nothing because the timer was paused,
            // and record(true,12) adds 3, for a total of 8.
            totalTime += Math.max(0, now - lastTime);
        }
        lastTime = now;
        running = keepRunning;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
