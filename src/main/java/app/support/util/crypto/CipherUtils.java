/*
 * Encrypts and decrypts strings with AES in CBC mode, as Base64 of the IV followed by the cipher
 * text. Both directions derive the key through secret(), so a value decrypts only with the same
 * key string. extractChars builds a key string from this class's own fully qualified name.
 * Renaming or moving the class therefore changes that key and leaves earlier output unreadable.
 * Every failure is reported as null, not thrown.
 */
package app.support.util.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a random IV put in front of the cipher text; the key is the SHA-256 of the given key string.
 */
public final class CipherUtils {

    private static final char[] KEY_SOURCE = CipherUtils.class.getName().toCharArray();

    // every second character of the key source
    public static String extractChars() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < KEY_SOURCE.length; i += 2) {
            sb.append(KEY_SOURCE[i]);
        }
        return sb.toString();
    }

    public static String encrypt(String key, String value) {
        if (key == null || value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A fresh random IV for each call makes the same input encrypt differently each time.
            // decrypt reads the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String value) {
        if (key == null || value == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes after Base64 decoding fails here, and the catch turns
            // that into null.
            cipher.init(Cipher.DECRYPT_MODE, secret(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secret(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        // Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
