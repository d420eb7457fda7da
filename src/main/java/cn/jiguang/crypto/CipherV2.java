/*
 * The output is the 12-byte nonce followed by the GCM cipher text with its 16-byte tag appended,
 * so 20 plain bytes become 12 + 20 + 16 = 48. A fresh random nonce on each call keeps one key from
 * reusing a nonce.
 */
package cn.jiguang.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TCP packets' second algorithm (JConstants.tcpAlgorithm 2): AES-GCM with the first 16
 * bytes of the session key; a random 12-byte nonce goes before the cipher text.
 */
public class CipherV2 {

    private static final SecureRandom random = new SecureRandom();

    private static SecretKeySpec keyOf(String key) throws Exception {
        // The key's UTF-8 bytes are cut to 16, or padded with zero bytes when shorter, which
        // always gives an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES");
    }

    public byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(128, nonce));
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[nonce.length + body.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(body, 0, out, nonce.length, body.length);
        return out;
    }

    public byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read back from the first 12 bytes. A wrong key or altered data makes
        // doFinal throw rather than return bad plain text.
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
