/*
 * Small string helpers: an int hash, a sorted copy of a map, removal of every match of one fixed
 * pattern, and a null-or-empty test.
 */
package com.umeng.ut.util2;

import stringguard.runtime.decoder.StringDecoder;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {
    private static final Pattern pattern = Pattern.compile(StringDecoder.decode(""));

    /**
     * Uses the same recurrence as String.hashCode, h = 31*h + c with int overflow; for example,
     * "ab" gives 31*97+98 = 3105. A null argument throws NullPointerException.
     */
    public static int hash(String str) {
        int h = 0;
        if (str.length() > 0) {
            char[] chars = str.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                h = 31 * h + chars[i];
            }
        }
        return h;
    }

    public static Map<String, String> sortMap(Map<String, String> map) {
        // Returns null, not an empty map, for null or empty input.
        if (map == null || map.isEmpty()) {
            return null;
        }
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        };
        // The comparator is natural String order, so keys come out ascending, and a null key
        // throws when inserted.
        Map<String, String> sorted = new TreeMap<String, String>(comparator);
        sorted.putAll(map);
        return sorted;
    }

    public static String removeMatches(String input) {
        if (input == null || "".equals(input)) {
            return input;
        }
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("");
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }
}
