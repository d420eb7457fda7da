/*
 * String helpers that tolerate null: blank checks, null-safe comparison and map lookup, trimming,
 * stack-trace capture and gzip-plus-Base64 encoding.
 */
package app.support.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class StringUtils2 {

    /**
     * Blank means null, empty, or only characters that trim removes; for example, " \t" is blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Falls back both when the map is missing and when the key maps to null; for example, {a=null}
     * with key a gives the default.
     */
    public static String getOrDefault(Map<String, String> map, String key, String defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }

    // null as empty, without surrounding white space
    public static String normalize(String str) {
        return str == null ? "" : str.trim();
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        // Captures the full trace, including causes, as printStackTrace would print it.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // gzip, then Base64 without line breaks
    public static String encodeCompressed(String str) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(str.getBytes("UTF-8"));
            // The gzip stream is closed before the buffer is read, because closing writes the
            // final compressed block and the trailer.
            gzip.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a null input, gives null.
            return null;
        }
    }
}
