package com.alipay.apmobilesecuritysdk.log;

import android.content.Context;
import android.os.Build;

import support.mobile.security.sdk.core.logging.LogEntry;
import support.mobile.security.sdk.core.logging.LogFile;
import support.text.decode.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogWriter {
    public static synchronized void saveLog(Context context, String str, String str2, String str3) {
        LogEntry buildEntry = buildEntry(context, str, str2, str3);
        String str4 = context.getFilesDir().getAbsolutePath() + StringDecoder.decode("");
        LogFile.write(str4, new SimpleDateFormat(StringDecoder.decode("")).format(Calendar.getInstance().getTime()) + StringDecoder.decode(""), buildEntry.toString());
    }

    public static synchronized void logMessage(String str) {
        LogFile.info(str);
    }

    public static synchronized void logThrowable(Throwable th) {
        LogFile.error(th);
    }

    private static LogEntry buildEntry(Context context, String str, String str2, String str3) {
        String str4 = "";
        try {
            str4 = context.getPackageName();
        } catch (Throwable th) {
        }
        return new LogEntry(Build.MODEL, str4, StringDecoder.decode(""), StringDecoder.decode(""), str, str2, str3);
    }
}
