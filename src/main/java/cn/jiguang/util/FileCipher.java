/*
 * Reads a whole file into memory, runs it through a javax.crypto Cipher in a single doFinal call,
 * and writes the result to a second file. encryptFile is the only public entry, and it fixes the
 * mode to ENCRYPT_MODE. The key string supplies both the secret key bytes and the IV.
 */
package cn.jiguang.util;

import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.GeneralUtils;

import f07f15.f07f15.ff0157.f07f15_2;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCipher {

    private static void crypt(int mode, final String key, File from, File to) {
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            // The IV is taken from the first 16 characters of the key
            String iv = key.substring(0, 16);
            // The log records the mode and both paths but writes literal asterisks where key
            // material would go.
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + mode + f07f15_2.ff0157("") + "***" + f07f15_2.ff0157("") + "***" + f07f15_2.ff0157("") + from.getAbsolutePath() + f07f15_2.ff0157("") + to.getAbsolutePath());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), f07f15_2.ff0157(""));
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            Cipher cipher = Cipher.getInstance(f07f15_2.ff0157(""));
            cipher.init(mode, keySpec, ivSpec);
            is = new FileInputStream(from);
            // The buffer is sized from from.length() cast to int, so the whole file is held in
            // memory at once.
            byte[] src = new byte[(int) from.length()];
            is.read(src);
            byte[] dest = cipher.doFinal(src);
            os = new FileOutputStream(to);
            os.write(dest);
            os.flush();
        } catch (Exception e) {
            // A key shorter than 16 characters makes substring throw, and that ends here like any
            // cipher or I/O error. Errors are only logged, so the caller gets no signal and the
            // target file may not be written.
            Logger2.warn(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        } finally {
            GeneralUtils.closeQuietly((Closeable) is);
            GeneralUtils.closeQuietly(os);
        }
    }

    public static void encryptFile(final String key, File from, File to) {
        crypt(Cipher.ENCRYPT_MODE, key, from, to);
    }
}
