/*
 * Gives one shortcut per log level, each forwarding to LogWriter.printLog with the same fixed tag
 * and its own Log level. Debug and info output only appears while PushReporter.enabled is true,
 * because LogWriter drops levels below WARN otherwise. Each Alt variant uses the same tag and
 * level as its plain counterpart.
 */
package cn.jpush.android.log;

import android.util.Log;

import strings.encoded.decoder.StringDecoder;

/**
 * 按级别打印日志的快捷方法，统一交给LogWriter处理
 */
public final class LogShortcuts {

    /**
     * <p>打印调试日志
     */
    public static void logDebug(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.DEBUG, info);
    }

    public static void logDebugAlt(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.DEBUG, info);
    }

    /**
     * <p>打印信息日志
     */
    public static void logInfo(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.INFO, info);
    }

    /**
     * <p>打印警告日志
     */
    public static void logWarn(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.WARN, info);
    }

    public static void logWarnAlt(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.WARN, info);
    }

    /**
     * <p>打印错误日志
     */
    public static void logError(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.ERROR, info);
    }

    public static void logErrorAlt(String format, String info) {
        LogWriter.printLog(StringDecoder.decode("JjYhMDA+ITYw"), format, Log.ERROR, info);
    }
}
