/*
 * Sends one SDK log call to up to two sinks. When SdkBootstrap.inSilentWindow is set, each of the
 * five standard levels is also written to the local file through FileLogger, before any filtering.
 * Output to logcat then passes through level filters, unless JConstants.CMD_TO_PRINT_ALL_LOG
 * bypasses them. Every exception is swallowed, so a logging call never throws into its caller.
 */
package cn.jiguang.log3;

import android.util.Log;

import cn.jiguang.internal.JConstants;
import cn.jiguang.startup.SdkBootstrap;

import stringguard.runtime.decoder.StringDecoder;

public class LogPrinter {
/**
     * 日志打印实现
     */
    public static void printLog(String tag, String content, boolean onlyLocal, int logLevel, String who, Throwable throwable) {
        try {
            if (SdkBootstrap.inSilentWindow) {
                // Levels outside these five, such as ASSERT, write nothing to the file.
                switch (logLevel) {
                    case Log.DEBUG:
                        FileLogger.writeLog(StringDecoder.decode(""), StringDecoder.decode("") + tag, content, who, throwable);
                        break;
                    case Log.WARN:
                        FileLogger.writeLog(StringDecoder.decode(""), StringDecoder.decode("") + tag, content, who, throwable);
                        break;
                    case Log.INFO:
                        FileLogger.writeLog(StringDecoder.decode(""), StringDecoder.decode("") + tag, content, who, throwable);
                        break;
                    case Log.ERROR:
                        FileLogger.writeLog(StringDecoder.decode(""), StringDecoder.decode("") + tag, content, who, throwable);
                        break;
                    case Log.VERBOSE:
                        FileLogger.writeLog(StringDecoder.decode(""), StringDecoder.decode("") + tag, content, who, throwable);
                        break;
                }
            }
            // The flag counts as false if reading it throws.
            boolean isPrintAllLog = false;
            try {
                isPrintAllLog = JConstants.CMD_TO_PRINT_ALL_LOG;
            } catch (Throwable e) {
            }
            if (!(isPrintAllLog)) {
                //各种条件不能打印log则不打印
                if (!JConstants.DEBUG_MODE) {
                    //不是debug模式，过滤warn以下级别
                    if (logLevel < Log.WARN) {
                        return;
                    }
                }
                if (onlyLocal) {
                    if (logLevel < Log.ERROR) {
                        return;
                    }
                }
                // Since isLoggable accepts every level from VERBOSE up, this only drops values
                // below 2.
                if (!isLoggable(logLevel)) {
                    //不可打印的
                    return;
                }
            }
            // Each logcat call sits in its own try, so a failure in one print is ignored quietly.
            switch (logLevel) {
                case Log.DEBUG:
                    try {
                        Log.d(StringDecoder.decode("") + tag, StringDecoder.decode("") + content + StringDecoder.decode("") + who, throwable);
                    } catch (Throwable e) {
                    }
                    break;
                case Log.WARN:
                    try {
                        Log.w(StringDecoder.decode("") + tag, StringDecoder.decode("") + content + StringDecoder.decode("") + who, throwable);
                    } catch (Throwable e) {
                    }
                    break;
                case Log.INFO:
                    try {
                        Log.i(StringDecoder.decode("") + tag, StringDecoder.decode("") + content + StringDecoder.decode("") + who, throwable);
                    } catch (Throwable e) {
                    }
                    break;
                case Log.ERROR:
                    try {
                        Log.e(StringDecoder.decode("") + tag, StringDecoder.decode("") + content + StringDecoder.decode("") + who, throwable);
                    } catch (Throwable e) {
                    }
                    break;
                // VERBOSE falls through into default, which only breaks.
                case Log.VERBOSE:
                    try {
                        Log.v(StringDecoder.decode("") + tag, StringDecoder.decode("") + content + StringDecoder.decode("") + who, throwable);
                    } catch (Throwable e) {
                    }
                default:
                    break;
            }
        } catch (Throwable th) {


        }
    }

    /**
     * True for every level from VERBOSE (2) upward, which covers all standard Log levels.
     */
    private static boolean isLoggable(int level) {
        return level >= Log.VERBOSE;
    }
}
