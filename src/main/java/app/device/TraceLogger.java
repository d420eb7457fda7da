/*
 * A thin wrapper over android.util.Log. Everything is written under the tag "TraceLogger", and the
 * caller's tag is put in front of the message instead.
 */
package app.device;

import android.util.Log;

public final class TraceLogger {
    private static final String TAG = TraceLogger.class.getSimpleName();

    public static void logException(Throwable t) {
        Log.w(TAG, t);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(TAG, tag + " " + msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(TAG, tag + " " + msg);
    }

    /**
     * Logs at info level, exactly as logInfo does.
     */
    public static void logEvent(String tag, String msg) {
        Log.i(TAG, tag + " " + msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(TAG, tag + " " + msg);
    }
}
