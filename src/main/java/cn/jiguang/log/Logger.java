/*
 * Static pass-through from the core's log calls to Logger2, with no filtering or formatting of its
 * own.
 */
package cn.jiguang.log;

import cn.jiguang.log3.Logger2;

/**
 * The core's plain logging facade, handed on to log3/Logger2.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Logger2.verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger2.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger2.warn(tag, msg);
    }

    public static void warnLocal(String tag, String msg) {
        // Maps to Logger2.warn2, not warn.
        Logger2.warn2(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger2.error(tag, msg);
    }

    public static void severe(String tag, String msg) {
        // severe maps to Logger2.error2, a different entry point from the one error uses.
        Logger2.error2(tag, msg);
    }
}
