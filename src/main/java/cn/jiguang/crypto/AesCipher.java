/*
 * Wraps CipherUtils so callers work with text: encryption yields NO_WRAP Base64, decryption yields
 * UTF-8 text, and most failures come back as "" instead of an exception. Keys come either from the
 * four-entry table by index or from deriveKey. In encryptString and decryptString, the first 16
 * chars of the derived key also serve as the IV.
 */
package cn.jiguang.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import cn.jiguang.codec.CipherUtils;

/**
 * The core's AES helpers over codec/CipherUtils: text and Base64 forms, the report key table
 * (its keys are hidden) and keys derived from a number (uid or a random seed).
 */
public class AesCipher {

    private static final SecureRandom random = new SecureRandom();
    private static final String[] KEYS = {
            cn.jiguang.u.a.b(new byte[]{}), cn.jiguang.u.a.b(new byte[]{}),
            cn.jiguang.u.a.b(new byte[]{}), cn.jiguang.u.a.b(new byte[]{})};

    /**
     * Works on raw bytes both ways. The encrypt flag picks the direction, and the result is
     * whatever CipherUtils.crypt returns.
     */
    public static byte[] crypt(byte[] data, String key, String iv, boolean encrypt) {
        return CipherUtils.crypt(data, key, iv, encrypt);
    }

    public static byte[] encrypt(byte[] data, String key, String iv, boolean encrypt) {
        return CipherUtils.crypt(data, key, iv, encrypt);
    }

    /** Base64 of the data encrypted with key and iv. */
    public static String encrypt(byte[] data, String key, String iv) {
        byte[] out = CipherUtils.crypt(data, key, iv, true);
        // NO_WRAP keeps the Base64 on one line, and a null cipher result becomes "".
        return out == null ? "" : Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The text of Base64 data decrypted with key and iv; "" when it can't be. */
    public static String decrypt(String data, String key, String iv) {
        try {
            byte[] out = CipherUtils.decryptFromBase64(data, key, iv);
            return out == null ? "" : new String(out, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    /** Key used as IV too (CipherUtils.decrypt's form). */
    public static String decrypt(String data, String key) {
        return CipherUtils.decrypt(data, key);
    }

    public static String encrypt(String text, String key) {
        try {
            // The key string doubles as the IV. A null text throws inside the try and gives "".
            return encrypt(text.getBytes("UTF-8"), key, key);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String encryptText(String text, String key) {
        return encrypt(text, key);
    }

    public static String decryptText(String data, String key) {
        return decrypt(data, key);
    }

    /** With a derived key: its first 16 chars are the IV. */
    public static String encryptString(String text, String key) {
        try {
            // substring(0, 16) throws when the key is shorter than 16 chars, and the catch turns
            // that into "". decryptString checks the length up front instead.
            return encrypt(text.getBytes("UTF-8"), key, key.substring(0, 16));
        } catch (Throwable e) {
            return "";
        }
    }

    public static String decryptString(String data, String key) {
        return key == null || key.length() < 16 ? "" : decrypt(data, key, key.substring(0, 16));
    }

    /** A 32-char key (hex digest) derived from a number. */
    public static String deriveKey(long seed) {
        try {
            // The seed's decimal text is hashed, so seed 42 hashes the two characters "42". The 16
            // digest bytes become 32 lowercase hex chars.
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(seed).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // %02x pads values under 16, so byte 0x0a gives "0a" and every byte adds exactly
                // two chars.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String deriveKey(int seed) {
        // Widening keeps the value, so int 7 and long 7 derive the same key.
        return deriveKey((long) seed);
    }

    public static String deriveKeyFromLong(long seed) {
        return deriveKey(seed);
    }

    public static int randomSeed() {
        return Math.abs(random.nextInt(Integer.MAX_VALUE));
    }

    /** An index into the key table. */
    public static int randomKeyIndex() {
        // With four table entries the index is 0 to 3, always in range for getKey.
        return random.nextInt(KEYS.length);
    }

    public static int newKeySeed() {
        return randomKeyIndex();
    }

    public static String getKey(int index) {
        // An index outside the table gives "" rather than an exception.
        return index >= 0 && index < KEYS.length ? KEYS[index] : "";
    }

    public static String keyFor(int index) {
        return getKey(index);
    }
}
