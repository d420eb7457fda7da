/*
 * Routes all log output through LogPrinter under one shared tag chosen once when the class loads.
 * Every method passes its level, the caller's apiName and content on unchanged, and the methods
 * differ only in level, in the boolean flag and in whether a Throwable is attached.
 */
package cn.jiguang.log2;

import cn.jiguang.log3.LogPrinter;
import android.util.Log;

import stringguard.runtime.decoder.StringDecoder;

public class Logger2 {

    /**
     * Shared by every logging call; the static block below may replace it before any method can
     * run.
     */
    private static String tag = StringDecoder.decode("");
    static {
        try {
            // The class's own canonical name is checked against a prefix; only on a match is the
            // tag swapped, otherwise the default above stays.
            String packageName = Logger2.class.getCanonicalName();
            if (packageName.startsWith(StringDecoder.decode(""))) {
                tag = StringDecoder.decode("");
            }
        } catch (Throwable e) {
            // A failure here is printed and swallowed, so class loading still succeeds with the
            // default tag.
            e.printStackTrace();
        }
    }

    public static void verbose(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, true, Log.VERBOSE, content,null);
    }

    public static void warnWithThrowable(String apiName, String content,Throwable e) {
        LogPrinter.printLog(tag, apiName, true, Log.WARN, content,e);
    }
    public static void debug(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, true, Log.DEBUG, content,null);
    }

    public static void debugFile(String apiName, String content) {
        // The methods whose names end in File pass false for the flag, while the others pass true.
        LogPrinter.printLog(tag, apiName, false, Log.DEBUG, content,null);
    }

    public static void infoFile(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, false, Log.INFO, content,null);
    }

    public static void warn(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, true, Log.WARN, content,null);
    }

    public static void warnFile(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, false, Log.WARN, content,null);
    }


    public static void error(String apiName, String content) {
        LogPrinter.printLog(tag, apiName, true, Log.ERROR, content,null);
    }

}
