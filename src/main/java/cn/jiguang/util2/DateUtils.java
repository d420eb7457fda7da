/*
 * Date formatting helpers that keep SimpleDateFormat instances per thread, because
 * SimpleDateFormat is not thread-safe. getFormatter caches one ThreadLocal per pattern in a
 * ConcurrentHashMap, so each thread builds a format once per pattern. formatCurrentDate and
 * formatCurrentTime use it with fixed patterns. formatDate uses a separate thread-local format
 * that carries the class time zone, while getFormatter formats use Locale.ENGLISH and the default
 * zone. The static initializer sets the time zone, default pattern and default format.
 */
package cn.jiguang.util2;

import obfuscation.strings.decoder.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class DateUtils {

    /**
     * format缓存
     */
    private static ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>> formatCache;

    /**
     * 缓存锁
     */
    private static final Object cacheLock;

    public static String defaultPattern;

    /**
     * Used by dateFromMillis, getNow and the default format.
     */
    private static final TimeZone timeZone;

    /**
     * thread local defaultFormat
     */
    private static final ThreadLocal<SimpleDateFormat> defaultFormat;

    /**
     * On a thread's first get, initialValue builds a new format for the pattern with
     * Locale.ENGLISH and no explicit time zone.
     */
    public static class PatternThreadLocal extends ThreadLocal<SimpleDateFormat> {
        private String pattern;

        public PatternThreadLocal(String pattern) {
            this.pattern = pattern;
        }

        public SimpleDateFormat createFormat() {
            return new SimpleDateFormat(this.pattern, Locale.ENGLISH);
        }

        @Override
        public SimpleDateFormat initialValue() {
            return createFormat();
        }
    }

    static {
        cacheLock = new Object(); // lock
        formatCache = new ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>>();
        defaultPattern = StringDecoder.decode("");
        timeZone = TimeZone.getTimeZone(StringDecoder.decode(""));
        // The time zone is assigned on the line before, so getTimeZone already returns it when a
        // thread first builds this format.
        defaultFormat = new ThreadLocal<SimpleDateFormat>() {
            public SimpleDateFormat createFormat() {
                SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(""), Locale.ROOT);
                format.setTimeZone(DateUtils.getTimeZone());
                return format;
            }

            @Override
            public SimpleDateFormat initialValue() {
                return createFormat();
            }
        };
    }

    /**
     * @param delta 正、负数
     * @return 毫秒
     */
    public static long getMillisAfterDays(int delta) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over months and years in the default zone. For example,
        // delta -1 gives the same clock time one day earlier.
        calendar.add(Calendar.DAY_OF_YEAR, delta);
        return calendar.getTime().getTime();
    }

    /**
     * @return 当前日期字符串
     */
    public static String formatCurrentDate() {
        return getFormatter(StringDecoder.decode("")).format(new Date());
    }


    /**
     * 日期转换字符串
     *
     * @param date, 待转换的date
     * @return result, 转换后的日期字符串
     */
    public static String formatDate(Date date) {
        return defaultFormat.get().format(date);
    }


    /**
     * get formatter for current thread
     *
     * @param pattern the pattern describing the date and time format
     * @return the formatter to use
     */
    public static SimpleDateFormat getFormatter(String pattern) {
        // The fast path reads the map without locking. Because ConcurrentHashMap rejects null
        // keys, a null pattern throws NullPointerException here.
        ThreadLocal<SimpleDateFormat> formatLocal = formatCache.get(pattern);
        if (formatLocal == null) {
            synchronized (cacheLock) {
                // Rechecking under the lock stops two threads racing on a new pattern from each
                // storing their own ThreadLocal, so only one is kept per pattern.
                formatLocal = formatCache.get(pattern);
                if (formatLocal == null) {
                    formatLocal = new PatternThreadLocal(pattern);
                    formatCache.put(pattern, formatLocal);
                }
            }
        }
        // Each thread gets its own format instance from the shared ThreadLocal.
        return formatLocal.get();
    }

    public static Date dateFromMillis(long millis) {
        // A Date is an instant, so the zone affects only the calendar's fields. The returned Date
        // equals new Date(millis).
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(millis);

        return calendar.getTime();
    }

    /**
     * @return String 当前日期字符串
     */
    public static String formatCurrentTime() {
        return getFormatter(StringDecoder.decode("")).format(new Date());
    }

    /**
     * obtain current datetime
     *
     * @return Date
     */
    public static Date getNow() {
        // Returns the current instant. The zone does not change the Date value.
        return Calendar.getInstance(timeZone).getTime();
    }

    /**
     * get default timeZone
     *
     * @return TimeZone
     */
    public static TimeZone getTimeZone() {
        return timeZone;
    }
}
