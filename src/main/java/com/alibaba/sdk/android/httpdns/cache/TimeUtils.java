/*
 * Converts between epoch seconds held as strings and the date-string form stored in the database,
 * using one shared SimpleDateFormat. Bad input does not throw: parseLong turns it into 0, and the
 * two conversions fall back to the current time when formatting or parsing fails.
 */
package com.alibaba.sdk.android.httpdns.cache;

import android.text.TextUtils;

import obfuscation.strings.runtime.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间操作的辅助工具类
 */
public class TimeUtils {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""));

    /**
     * Example: "60" gives 60, while null, empty or "6x" give 0.
     */
    public static long parseLong(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return 0;
        }
        try {
            return Long.valueOf(timestamp);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatTime(String timestamp) {
        try {
            // Seconds are multiplied by 1000 for the formatter, so "60" formats the instant 60000
            // ms after the epoch. Unparsable input becomes 0 and formats the epoch itself, not the
            // current time.
            return dateFormat.format(parseLong(timestamp) * 1000);
        } catch (Exception exception) {
            return dateFormat.format(System.currentTimeMillis());
        }
    }

    public static String toSeconds(String timestamp) {
        try {
            Date date = dateFormat.parse(timestamp);
            // Integer division drops the milliseconds, leaving whole seconds.
            return String.valueOf(date.getTime() / 1000);
        } catch (Exception exception) {
            return String.valueOf(System.currentTimeMillis() / 1000);
        }
    }
}
