/*
 * String helpers: concatenation, a blank check and an MD5 hex digest.
 */
package anet.channel.util;

import java.security.MessageDigest;

public class StringUtils {
    public static String concatString(String... parts) {
        StringBuilder sb = new StringBuilder();
        // A null part appends the text null.
        for (String p : parts) sb.append(p);
        return sb.toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String md5ToHex(String s) {
        if (s == null) return null;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Masking gives each byte a value from 0 to 255, so the result is 32 lowercase hex
            // digits; null input or any failure gives null.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
