/*
 * Wraps the string cipher for byte arrays. encrypt Base64-encodes the bytes, encrypts that text
 * with the key from extractChars and returns its UTF-8 bytes. decrypt undoes these steps in
 * reverse order.
 */
package app.sdk.core.crypto;

import android.util.Base64;

import app.support.util.crypto.CipherUtils;

/**
 * Byte form of {@link CipherUtils}: request bodies for the SDK backend.
 */
public final class ByteCipher {

    public static byte[] encrypt(byte[] data) throws Exception {
        String out = CipherUtils.encrypt(CipherUtils.extractChars(), Base64.encodeToString(data, Base64.NO_WRAP));
        // CipherUtils reports failure as null, which is turned into an exception here.
        if (out == null) {
            throw new IllegalStateException();
        }
        return out.getBytes("UTF-8");
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        String out = CipherUtils.decrypt(CipherUtils.extractChars(), new String(data, "UTF-8"));
        if (out == null) {
            throw new IllegalStateException();
        }
        return Base64.decode(out, Base64.NO_WRAP);
    }
}
