/*
 * Decodes Base64 text into a UTF-8 string.
 */
package com.umeng.ut.common.codec;

import android.util.Base64;

public class Base64Codec {

    /** The text in the Base64 string, or null if it is not Base64. */
    public static String decode(String data) {
        if (data == null) {
            return null;
        }
        try {
            // DEFAULT accepts line breaks; bad input throws IllegalArgumentException, which the
            // catch below turns into null.
            return new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
