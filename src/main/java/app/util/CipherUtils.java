/*
 * Loads a whole file into memory and decrypts it with AES in CBC mode, returning the plain bytes.
 * Every failure reaches the caller as an IOException.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.StringFogHelper;

/**
 * Reads an encrypted config file (AES/CBC, key and IV hidden like the code's other strings).
 */
public class CipherUtils {

    public static byte[] decryptToBytes(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // The loop reads until the buffer is full or the stream ends. A missing file throws
            // FileNotFoundException from the stream before any decryption.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // getBytes without a charset uses the platform default. The key must come to 16, 24 or
            // 32 bytes and the IV to 16 bytes, or init throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(StringFogHelper.decrypt("").getBytes(), "AES"),
                    new IvParameterSpec(StringFogHelper.decrypt("").getBytes()));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Cipher errors such as a wrong key or bad padding are wrapped, so callers handle only
            // one exception type.
            throw new IOException(e);
        }
    }
}
