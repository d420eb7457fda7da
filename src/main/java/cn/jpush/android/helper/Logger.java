/*
 * Each method forwards tag and message to one Logger2 method: single-letter names go to the
 * verbose2, debug2, info2, warn2 and error2 variants, doubled names to the plain ones.
 */
package cn.jpush.android.helper;

import cn.jiguang.log3.Logger2;

/** The push API's log calls, handed on to the core's logger (the doubled names are always printed). */
public class Logger {

    public static void v(String tag, String msg) {
        Logger2.verbose2(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logger2.debug2(tag, msg);
    }

    public static void dd(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger2.info2(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Logger2.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger2.warn2(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Logger2.warn(tag, msg);
    }

    public static void ww(String tag, String msg, Throwable t) {
        // The two-argument ww goes to Logger2.warn(tag, msg), while this one also passes the
        // Throwable.
        Logger2.warn(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        // With no Throwable the error calls pass null to Logger2.
        Logger2.error2(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Logger2.error2(tag, msg, t);
    }

    public static void ee(String tag, String msg) {
        Logger2.error(tag, msg, null);
    }

    public static void ee(String tag, String msg, Throwable t) {
        Logger2.error(tag, msg, t);
    }
}
