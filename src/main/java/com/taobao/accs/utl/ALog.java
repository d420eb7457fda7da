package com.taobao.accs.utl;

import android.util.Log;

/** Log lines of the push channel: a message followed by key/value pairs. */
public class ALog {

    public enum Level { V, D, I, W, E }

    private static Level level = Level.D;

    public static boolean isPrintLog(Level l) {
        // Compares enum order, V<D<I<W<E. With level D, isPrintLog(V) tests 0>=1 and is false.
        return l.ordinal() >= level.ordinal();
    }

    /**
     * Pairs alternate: even positions get a leading space and odd positions a colon, so
     * format("bind", "id", 7) gives "bind id:7". An odd count leaves a last key with no value.
     */
    private static String format(String msg, Object... kv) {
        StringBuilder sb = new StringBuilder(msg == null ? "" : msg);
        if (kv != null) {
            for (int i = 0; i < kv.length; i++) {
                sb.append(i % 2 == 0 ? " " : ":").append(kv[i]);
            }
        }
        return sb.toString();
    }

    public static void d(String tag, String msg, Object... kv) {
        if (isPrintLog(Level.D)) {
            Log.d(tag, format(msg, kv));
        }
    }

    public static void i(String tag, String msg, Object... kv) {
        if (isPrintLog(Level.I)) {
            Log.i(tag, format(msg, kv));
        }
    }

    public static void w(String tag, String msg, Object... kv) {
        if (isPrintLog(Level.W)) {
            Log.w(tag, format(msg, kv));
        }
    }

    public static void e(String tag, String msg, Object... kv) {
        Log.e(tag, format(msg, kv));
    }

    /**
     * A Throwable third argument picks this overload over the varargs one, so the stack trace is
     * logged.
     */
    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
