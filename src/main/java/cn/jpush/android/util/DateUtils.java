/*
 * Keeps one SimpleDateFormat per pattern per thread, so threads never share a format instance but
 * each thread reuses its own. getFormat finds or lazily registers a ThreadLocal for the pattern in
 * a concurrent map and returns the caller's copy. parseTime uses one fixed pattern from that cache
 * to turn a date string into epoch milliseconds.
 */
package cn.jpush.android.util;

import android.text.TextUtils;

import obfuscation.strings.runtime.StringDecoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DateUtils {

    /**
     * Keyed by pattern string; no entry is ever removed, so the map grows by one ThreadLocal per
     * distinct pattern requested.
     */
    private static ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>> FORMATS = new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();
    private static final Object LOCK = new Object();

    /**
     * The first get() on each thread builds a fresh English-locale format for the stored pattern;
     * later gets on that thread return the same instance.
     */
    public static class DateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {
        private String pattern;

        public DateFormatThreadLocal(String pattern) {
            this.pattern = pattern;
        }

        public SimpleDateFormat createFormat() {
            return new SimpleDateFormat(pattern, Locale.ENGLISH);
        }

        @Override
        public SimpleDateFormat initialValue() {
            return createFormat();
        }
    }

    /**
     * The unlocked lookup serves the common hit path; the second lookup under LOCK stops two
     * racing threads from installing different ThreadLocals for one pattern.
     */
    public static SimpleDateFormat getFormat(String pattern) {
        ThreadLocal<SimpleDateFormat> df = FORMATS.get(pattern);
        if (df == null) {
            synchronized (LOCK) {
                df = FORMATS.get(pattern);
                if (df == null) {
                    df = new DateFormatThreadLocal(pattern);
                    FORMATS.put(pattern, df);
                }
            }
        }
        return df.get();
    }

    /**
     * Returns -1 for null, empty or unparseable input, and epoch milliseconds otherwise.
     */
    public static long parseTime(String time){
        if(!TextUtils.isEmpty(time)){
            try {
                return getFormat(StringDecoder.decode("")).parse(time).getTime();
            }catch (ParseException e){
                return -1L;
            }
        }
        return -1L;
    }
}
