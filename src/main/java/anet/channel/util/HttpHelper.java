/*
 * Static helpers over header maps of name to value list, matching names without regard to case,
 * plus the rule for whether a status code may be followed as a redirect.
 */
package anet.channel.util;

import anet.channel.request.Request;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Header lookups and redirect checks on HTTP answers.
 */
public class HttpHelper {
    public static final int MAX_REDIRECTS = 10;

    /**
     * Returns the first value of the first key that matches without regard to case and has values;
     * a null map or key, or no match, gives null.
     */
    public static String getSingleHeaderFieldByKey(Map<String, List<String>> headers, String key) {
        if (headers == null || key == null) return null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (key.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public static int parseContentLength(Map<String, List<String>> headers) {
        try {
            String v = getSingleHeaderFieldByKey(headers, "Content-Length");
            // Surrounding spaces are trimmed first. A missing or unparsable length, including one
            // beyond int range, yields 0.
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean checkRedirect(Request request, int code) {
        // Follows only 301, 302, 303, 307 and 308, and only while fewer than ten redirects were
        // taken, e.g. nine taken allows one more.
        return request.isRedirectEnable() && request.getRedirectTimes() < MAX_REDIRECTS
                && (code == 301 || code == 302 || code == 303 || code == 307 || code == 308);
    }

    public static void removeHeaderFiledByKey(Map<String, List<String>> headers, String key) {
        if (headers == null || key == null) return;
        // Removes through the iterator, so every case variant is dropped without a
        // ConcurrentModificationException.
        for (Iterator<String> it = headers.keySet().iterator(); it.hasNext(); ) {
            if (key.equalsIgnoreCase(it.next())) it.remove();
        }
    }
}
