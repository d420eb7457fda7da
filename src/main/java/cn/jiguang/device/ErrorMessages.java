/*
 * Maps integer result codes to fixed message strings held in a static SparseArray filled once at
 * class load. getMessage logs and returns null for any code not registered, so callers must handle
 * a null result.
 */
package cn.jiguang.device;

import android.util.SparseArray;

import cn.jiguang.log3.Logger2;

import obfuscator.runtime.strings.StringDecoder;

public class ErrorMessages {
    /**
     * SparseArray accepts the negative codes as keys, and insertion order does not affect lookup.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(0, StringDecoder.decode(""));
        MESSAGES.put(-1001, StringDecoder.decode(""));
        MESSAGES.put(-1000, StringDecoder.decode(""));
        MESSAGES.put(-998, StringDecoder.decode(""));
        MESSAGES.put(-997, StringDecoder.decode(""));
        MESSAGES.put(-996, StringDecoder.decode(""));
        MESSAGES.put(-994, StringDecoder.decode(""));
        MESSAGES.put(-993, StringDecoder.decode(""));

        MESSAGES.put(11, StringDecoder.decode(""));
        MESSAGES.put(1005, StringDecoder.decode(""));
        MESSAGES.put(1006, StringDecoder.decode(""));
        MESSAGES.put(1007, StringDecoder.decode(""));
        MESSAGES.put(1008, StringDecoder.decode(""));
        MESSAGES.put(1009, StringDecoder.decode(""));

        MESSAGES.put(10000, StringDecoder.decode(""));
        MESSAGES.put(102, StringDecoder.decode(""));
        MESSAGES.put(108, StringDecoder.decode(""));
        MESSAGES.put(1012, StringDecoder.decode(""));
    }

    public static String getMessage(int errorCode) {
        // The array is not modified after static initialization in this class, so the second
        // lookup on a hit returns the same string as this check.
        if (MESSAGES.get(errorCode) == null) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + errorCode);
            return null;
        } else {
            return MESSAGES.get(errorCode);
        }
    }
}
