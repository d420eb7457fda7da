/*
 * Writes one log line to android.util.Log at the requested level, after two level gates. The tag
 * is the mask with a decoded prefix, and the message is the format and info joined with decoded
 * separators.
 */
package cn.jpush.android.log;

import android.util.Log;

import cn.jpush.android.report.PushReporter;

import strings.encoded.decoder.StringDecoder;

/**
 * <p>日志打印器，根据日志类型打印日志。
 */
public final class LogWriter {

    /**
     * <p>打印日志
     *
     * @param mask     日志Tag
     * @param format   信息前缀
     * @param logLevel 日志类级别
     * @param info     日志
     */
    public static void printLog(String mask, String format, int logLevel, final String info) {
        try {
            // 未开启时只打印警告及以上级别
            if (!PushReporter.enabled && logLevel < Log.WARN) {
                return;
            }

            // Any level below Log.DEBUG returns here. Levels above ERROR, such as Log.ASSERT, pass
            // but fall to default and print nothing.
            boolean logCall = logLevel >= Log.DEBUG;

            if (!logCall) {
                return;
            }

            switch (logLevel) {
                case Log.VERBOSE:
                    Log.v(StringDecoder.decode("") + mask, StringDecoder.decode("") + format + StringDecoder.decode("") + info);
                    break;
                case Log.DEBUG:
                    Log.d(StringDecoder.decode("") + mask, StringDecoder.decode("") + format + StringDecoder.decode("") + info);

                    break;
                case Log.INFO:
                    Log.i(StringDecoder.decode("") + mask, StringDecoder.decode("") + format + StringDecoder.decode("") + info);
                    break;
                case Log.WARN:
                    Log.w(StringDecoder.decode("") + mask, StringDecoder.decode("") + format + StringDecoder.decode("") + info);
                    break;
                case Log.ERROR:
                    Log.e(StringDecoder.decode("") + mask, StringDecoder.decode("") + format + StringDecoder.decode("") + info);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

}
