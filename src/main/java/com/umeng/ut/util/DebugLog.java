/*
 * Static logging helper over android.util.Log, gated by two static flags. Each call builds a tag
 * from the first stack frame outside Thread and DebugLog: short class name, method, process id and
 * thread id. The message is a formatted text followed by the varargs read as key/value pairs.
 */
package com.umeng.ut.util;

import android.text.TextUtils;
import android.util.Log;

import encoded.strings.decoder.StringDecoder;

public class DebugLog {
    // Controls all trace messages
    private static boolean debugEnabled;

    // Controls messages written by logInfo and logRelease
    private static boolean infoEnabled;

    // first stack frame outside Thread and DebugLog
    private static StackTraceElement findCallerElement() {
        // Stays null when no frame qualifies or getStackTrace throws, and buildTag then leaves
        // class and method empty.
        StackTraceElement retval = null;

        try {
            StackTraceElement[] elems = Thread.currentThread()
                    .getStackTrace();

            for (StackTraceElement elem : elems) {
                if ((!elem.isNativeMethod()) && (!elem.getClassName().equals(Thread.class.getName()))
                    && (!elem.getClassName().equals(DebugLog.class.getName()))) {
                    retval = elem;
                    break;
                }
            }
        } catch (Throwable e) {
        }
        return retval;
    }

    private static String formatPair(Object key, Object value) {
        // Null key or value becomes an empty string before formatting.
        return String.format(StringDecoder.decode(""), key == null ? "" : key, value == null ? "" : value);
    }

    /**
     * Pairs parameters as key, value; a separator goes between pairs and an odd trailing item is
     * appended alone. With 3 items: pair (p0,p1), then a separator since 1 < 2, then p2. With 4
     * items: pair, separator, pair, and no trailing item.
     */
    private static String formatMessage(String message, Object... parameters) {
        // Returns an empty string only when both are null; logTrace passes a null message with an
        // empty array, so it takes the default text below.
        if (message == null && parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        int i = 0;

        // A null message is replaced by a fixed decoded default.
        sb.append(String.format(StringDecoder.decode(""), message == null ? StringDecoder.decode("") : message));

        if (parameters != null) {

            int paramLen = parameters.length;

            while (i + 1 < parameters.length) {
                Object key = parameters[i];
                Object value = parameters[i + 1];
                
                sb.append(formatPair(key, value));

                if (i + 1 < paramLen - 1) {
                    sb.append(StringDecoder.decode(""));
                }

                i += 2;
            }

            if (i == parameters.length - 1) {
                sb.append(parameters[i]);
            }
        }
        return sb.toString();
    }

    public static void logError(String message, Throwable t, Object... parameters) {
        if (debugEnabled) {
            // The throwable is passed to Log.e so its stack trace is printed.
            Log.e(buildTag(), formatMessage(message, parameters), t);
        }
    }

    public static void logDebug(String message, Object... parameters) {
        if (debugEnabled) {
            Log.d(buildTag(), formatMessage(message, parameters));
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logRelease(String message, Throwable t, Object... parameters) {
        if (infoEnabled) {
            // Also writes at error level, but is gated by infoEnabled rather than debugEnabled.
            Log.e(buildTag(), formatMessage(message, parameters), t);
        }
    }

    public static void logInfo(String message, Object... parameters) {
        if (infoEnabled) {
            Log.d(buildTag(), formatMessage(message, parameters));
        }
    }

    public static void logTrace() {
        if (debugEnabled) {
            Log.d(buildTag(), formatMessage(null));
        }
    }

    /**
     * Rebuilt on every log call, so the pid and thread id are current.
     */
    private static String buildTag() {
        StackTraceElement caller = DebugLog.findCallerElement();
        StringBuilder sb = new StringBuilder();
        String shortName = "";
        String methodName = "";
        String processId = "";

        if (caller != null) {
            String className = caller.getClassName();
            if (!TextUtils.isEmpty(className)) {
                // When lastIndexOf finds no match it returns -1, so the whole class name is kept.
                shortName = className.substring(className.lastIndexOf(0x2E) + 1);
            }
            methodName = caller.getMethodName();
        }

        processId = String.valueOf(android.os.Process.myPid());

        String threadID = Thread.currentThread().getId() + "";

        sb.append(StringDecoder.decode("")).append(shortName).append(StringDecoder.decode(""))
                .append(methodName).append(StringDecoder.decode("")).append(processId)
                .append(StringDecoder.decode("")).append(threadID);

        return sb.toString();
    }
}
