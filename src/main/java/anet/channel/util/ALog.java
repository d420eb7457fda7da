/*
 * Builds one string from a message, an optional request seq and key/value pairs, and hands it to
 * android.util.Log, filtered by a fixed minimum level.
 */
package anet.channel.util;

import android.util.Log;

/**
 * Log facade of the network SDK: a message, the request seq and key/value pairs.
 */
public class ALog {
    public static final int LEVEL_D = 1, LEVEL_I = 2, LEVEL_W = 3, LEVEL_E = 4;
    /**
     * Fixed at LEVEL_I, so d() never logs while i(), w() and e() always do.
     */
    private static final int level = LEVEL_I;

    public static boolean isPrintLog(int lvl) {
        return lvl >= level;
    }

    /**
     * Output is "[seq] msg k1:v1 k2:v2", and a null seq or msg is left out. An odd trailing item
     * is appended alone, e.g. kv ("code", 200, "retry") gives " code:200 retry".
     */
    private static String format(String msg, String seq, Object... kv) {
        StringBuilder sb = new StringBuilder();
        if (seq != null) sb.append('[').append(seq).append("] ");
        if (msg != null) sb.append(msg);
        if (kv != null) {
            for (int i = 0; i + 1 < kv.length; i += 2) sb.append(' ').append(kv[i]).append(':').append(kv[i + 1]);
            if (kv.length % 2 == 1) sb.append(' ').append(kv[kv.length - 1]);
        }
        return sb.toString();
    }

    public static void d(String tag, String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_D)) Log.d(tag, format(msg, seq, kv));
    }

    public static void i(String tag, String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_I)) Log.i(tag, format(msg, seq, kv));
    }

    public static void w(String tag, String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_W)) Log.w(tag, format(msg, seq, kv));
    }

    /**
     * Chosen over the plain varargs overload when the fourth argument is a Throwable, which Log
     * then prints as a stack trace.
     */
    public static void w(String tag, String msg, String seq, Throwable t, Object... kv) {
        if (isPrintLog(LEVEL_W)) Log.w(tag, format(msg, seq, kv), t);
    }

    public static void e(String tag, String msg, String seq, Object... kv) {
        if (isPrintLog(LEVEL_E)) Log.e(tag, format(msg, seq, kv));
    }

    public static void e(String tag, String msg, String seq, Throwable t, Object... kv) {
        if (isPrintLog(LEVEL_E)) Log.e(tag, format(msg, seq, kv), t);
    }
}
