/*
 * Normalises stored Base64 text.
 */
package com.umeng.ut.common.codec;

public class StringCodec {

    /** Brings a stored value to plain Base64: no line end, URL-safe letters back to '+' and '/'. */
    public static String transform(String data) {
        if (data == null) {
            return null;
        }
        // For example, "  ab-_\n" becomes "ab+/".
        return data.trim().replace('-', '+').replace('_', '/');
    }
}
