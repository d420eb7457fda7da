/*
 * Turns a delimited user-info string into a shorter re-serialised string holding up to four
 * fields. parseParams splits the input into segments and offers each segment to four field
 * extractors, which share extractValue. For each field it keeps the first non-empty value found.
 * It then appends the found fields in a fixed order (name, id, email, avatar), each wrapped in its
 * own decoded prefix and suffix.
 */
package app.auth.provider;

import android.text.TextUtils;

import app.common.text.StringDecoder;

public class TokenParser {

    private static String extractName(String segment) {
        // Segments without the decoded name marker give null, so the caller keeps searching later
        // segments.
        if (!segment.contains(StringDecoder.decode(""))) return null;
        return extractValue(segment);
    }

    private static String extractEmail(String segment) {
        if (!segment.contains(StringDecoder.decode(""))
                || segment.startsWith(StringDecoder.decode(""))) return null;
        return extractValue(segment);
    }

    private static String extractId(String segment) {
        if (!segment.contains(StringDecoder.decode(""))) return null;
        return extractValue(segment);
    }

    private static String extractValue(String segment) {
        String[] parts = segment.split(StringDecoder.decode(""));
        String value = null;
        // Only the text between the first and second delimiter is kept; for example, a split into
        // three parts returns the middle one, and a segment with no delimiter returns null.
        if (parts.length > 1) {
            value = parts[1];
            if (value.contains(StringDecoder.decode(""))) {
                // replaceAll reads the decoded pattern as a regular expression and removes every
                // match, not just the first.
                value = value.replaceAll(StringDecoder.decode(""), "");
            }
        }
        return value;
    }

    private static String extractAvatar(String segment) {
        if (!segment.contains(StringDecoder.decode(""))) return null;
        return extractValue(segment);
    }

    public static String parseParams(String userInfo) {
        // Null or empty input yields an empty string, never null.
        if (TextUtils.isEmpty(userInfo)) return "";

        String[] parts = userInfo.split(StringDecoder.decode(""));
        // split drops trailing empty strings, so input made only of separators gives zero parts.
        if (parts.length == 0) return "";

        String name = null;
        String id = null;
        String email = null;
        String avatar = null;

        // Keep the first non-empty match for each field
        for (String part : parts) {
            if (TextUtils.isEmpty(name))   name   = extractName(part);
            if (TextUtils.isEmpty(id))     id     = extractId(part);
            if (TextUtils.isEmpty(email))  email  = extractEmail(part);
            if (TextUtils.isEmpty(avatar)) avatar = extractAvatar(part);
        }

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(StringDecoder.decode("") + name + StringDecoder.decode(""));
        }
        if (!TextUtils.isEmpty(id)) {
            sb.append(StringDecoder.decode("") + id + StringDecoder.decode(""));
        }
        if (!TextUtils.isEmpty(email)) {
            sb.append(StringDecoder.decode("") + email + StringDecoder.decode(""));
        }
        if (!TextUtils.isEmpty(avatar)) {
            sb.append(StringDecoder.decode("") + avatar + StringDecoder.decode(""));
        }

        // Drop the trailing separator
        String result = sb.toString();
        if (result.endsWith(StringDecoder.decode(""))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
