/*
 * Hands out SimpleDateFormat objects cached per pattern string and per thread, and formats epoch
 * milliseconds with one fixed pattern. A shared map holds one ThreadLocal per pattern. Each thread
 * builds its own English-locale formatter on its first get, so threads never share a formatter
 * instance.
 */
package cn.jiguang.codec;

import stringdecoding.runtime.core.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DateFormatter {

    private static ConcurrentHashMap<String, ThreadLocal<SimpleDateFormat>> formatters = new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public static class PatternThreadLocal extends ThreadLocal {

        private String pattern;

        public PatternThreadLocal(String pattern) {
            this.pattern = pattern;
        }

        public SimpleDateFormat createFormat() {
            return new SimpleDateFormat(pattern, Locale.ENGLISH);
        }

        /**
         * Runs on a thread's first get() for this ThreadLocal, so each thread gets its own
         * formatter.
         */
        @Override
        public Object initialValue() {
            return createFormat();
        }
    }

    public static String formatTime(long time) {
        SimpleDateFormat format = getFormatter(StringDecoder.decode(""));
        return format.format(new Date(time));
    }

    public static SimpleDateFormat getFormatter(String pattern) {
        ThreadLocal<SimpleDateFormat> local = formatters.get(pattern);
        // Double-checked: the second lookup inside the lock stops two threads that both missed
        // from each installing a ThreadLocal for the same pattern.
        if (local == null) {
            synchronized (lock) {
                local = formatters.get(pattern);
                if (local == null) {
                    local = new PatternThreadLocal(pattern);
                    formatters.put(pattern, local);
                }
            }
        }
        return local.get();
    }

}
