/*
 * Wraps FileLogger. saveLog builds a LogRecord from the device model, the app package and the
 * caller's three strings and writes it under the app's files directory. The file is named by the
 * current time in a date format. logMessage and logThrowable forward directly to FileLogger. All
 * public methods hold the class lock, so calls through this class run one at a time.
 */
package com.alipay.apmobilesecuritysdk.log;

import android.content.Context;
import android.os.Build;

import app.logfile.FileLogger;
import app.logfile.LogRecord;
import support.text.decode.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogWriter {
    public static synchronized void saveLog(Context context, String str, String str2, String str3) {
        LogRecord buildEntry = buildEntry(context, str, str2, str3);
        String str4 = context.getFilesDir().getAbsolutePath() + StringDecoder.decode("");
        // The file name is the current time formatted with a decoded pattern plus a decoded
        // suffix, and the record's toString form is the content written.
        FileLogger.configure(str4, new SimpleDateFormat(StringDecoder.decode("")).format(Calendar.getInstance().getTime()) + StringDecoder.decode(""), buildEntry.toString());
    }

    public static synchronized void logMessage(String str) {
        FileLogger.logMessage(str);
    }

    public static synchronized void logThrowable(Throwable th) {
        FileLogger.logThrowable(th);
    }

    private static LogRecord buildEntry(Context context, String str, String str2, String str3) {
        String str4 = "";
        try {
            // A failure reading the package name leaves it empty rather than aborting the log
            // entry.
            str4 = context.getPackageName();
        } catch (Throwable th) {
        }
        return new LogRecord(Build.MODEL, str4, StringDecoder.decode(""), StringDecoder.decode(""), str, str2, str3);
    }
}
