/*
 * Both methods return null for null input and trim the text before use; parseRawUtdid accepts only
 * text that decodes to exactly RAW_LENGTH bytes.
 */
package com.ta.utdid2.device;

import android.util.Base64;

/**
 * Reads ids left in the settings by older versions: a plain id, or the Base64 of the raw id bytes.
 */
public class UtdidParser {
    // time (4), random (4), two fixed bytes, seed hash (4), HMAC hash (4)
    private static final int RAW_LENGTH = 18;

    public String parseUtdid(String stored) {
        if (stored == null) {
            return null;
        }
        return stored.trim();
    }

    public String parseRawUtdid(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] raw = Base64.decode(stored.trim(), Base64.DEFAULT);
            // Re-encoding without line breaks normalises the text: 18 bytes always make 24 Base64
            // characters with no padding.
            return raw.length == RAW_LENGTH ? Base64.encodeToString(raw, Base64.NO_WRAP) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
