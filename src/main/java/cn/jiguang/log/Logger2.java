/*
 * Routes log messages into JCoreManager.onEvent, passing the tag, an Android log level, a boolean
 * (the saveToFile parameter), the message and an optional throwable, along with a fixed code 18
 * and two fixed arguments.
 */
package cn.jiguang.log;

import android.util.Log;

import cn.jiguang.api.JCoreManager;

import textguard.strings.runtime.StringDecoder;

public class Logger2 {
    private static void logEvent(int level, boolean saveToFile, String tag, String msg, Throwable throwable) {
        cn.jiguang.api.JCoreManager.onEvent(null, StringDecoder.decode(""),
                18,
                tag,
                null,
                level,
                saveToFile,
                msg,
                throwable);
    }

    /**
     * Passes Log.DEBUG, not Log.VERBOSE, as the level. Each "Local" variant differs from its
     * counterpart only by passing false instead of true for saveToFile.
     */
    public static void verbose(String tag, String msg) {
        logEvent(Log.DEBUG, true, tag, msg, null);
    }

    public static void verboseLocal(String tag, String msg) {
        logEvent(Log.DEBUG, false, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        logEvent(Log.INFO, true, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        logEvent(Log.WARN, true, tag, msg, null);
    }

    public static void warnLocal(String tag, String msg) {
        logEvent(Log.WARN, false, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        logEvent(Log.ERROR, true, tag, msg, null);
    }
}
