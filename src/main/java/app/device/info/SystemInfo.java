/*
 * Derives the wall-clock time of the last boot.
 */
package app.device.info;

import android.os.SystemClock;

public final class SystemInfo {
    private static final SystemInfo instance = new SystemInfo();

    public static SystemInfo getInstance() {
        return instance;
    }

    // wall-clock time of the last boot, ms
    public static long getBootTime() {
        // The current time minus the time since boot; for example, now at 1,000,000 ms with
        // 250,000 ms since boot gives 750,000. Changing the system clock shifts the result.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
