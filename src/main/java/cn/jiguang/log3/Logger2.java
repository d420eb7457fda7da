/*
 * Static entry points that forward every log call to LogPrinter.printLog with the same first
 * argument, the caller's tag, a boolean flag, a numeric level, the message and an optional
 * Throwable. Methods without a suffix pass true for the flag, and the variants ending in 2 pass
 * false. error3 gets false by delegating to error2. Levels are 2 for verbose, 3 debug, 4 info, 5
 * warn and 6 error, the same values as android.util.Log's VERBOSE through ERROR constants.
 */
package cn.jiguang.log3;

import f07f15.f07f15.ff0157.f07f15_2;

public class Logger2 {
    /**
     * Passes null for the Throwable because neither verbose variant has an overload that accepts
     * one.
     */
    public static void verbose(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 2, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 3, message, t);
    }

    public static void verbose2(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 2, message, null);
    }

    public static void warn(String tag, String message, Throwable t) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 5, message, t);
    }

    /**
     * The two-argument overloads keep the flag and level of their three-argument siblings and pass
     * null for the Throwable.
     */
    public static void debug(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 3, message, null);
    }

    public static void warn2(String tag, String message, Throwable t) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 5,  message, t);
    }

    public static void debug2(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 3, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 6, message, t);
    }

    public static void info(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 4, message, null);
    }

    public static void error2(String tag, String message, Throwable t) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 6, message, t);
    }

    public static void info2(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 4, message, null);
    }

    public static void error3(String tag, String message, Throwable t) {
        // Adds nothing of its own, so the call is identical to error2 with a Throwable: flag false
        // and level 6.
        error2(tag, message, t);
    }

    public static void warn(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 5, message, null);
    }

    public static void warn2(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 5, message, null);
    }

    public static void error(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, true, 6, message, null);
    }

    public static void error2(String tag, String message) {
        LogPrinter.printLog(f07f15_2.ff0157(""), tag, false, 6, message, null);
    }
}
