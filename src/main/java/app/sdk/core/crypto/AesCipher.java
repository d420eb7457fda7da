/*
 * Encrypts UTF-8 text to Base64 cipher text and back with a key supplied by the caller. Both
 * directions build their Cipher through cipher(), so the same key string must be used on each
 * side.
 */
package app.sdk.core.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-192-CBC with the 24-character key; the IV is the first 16 key bytes. The tag does not change the result.
 * Returns null when the key or data is unusable.
 */
public final class AesCipher {

    /**
     * Every failure, including a null key or null data, is caught, so callers cannot tell a bad
     * key from bad input.
     */
    public static String encrypt(String key, String data, String tag) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String data, String tag) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // The raw UTF-8 key bytes become the AES key, so they must number 16, 24 or 32. A key
        // shorter than 16 bytes also fails when the IV is built.
        byte[] k = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k, 0, 16));
        return cipher;
    }
}
