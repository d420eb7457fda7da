/*
 * Produces the device-derived string that UtdidStorage hashes. It tries two keys through
 * ReflectGetter, then a reflected no-argument call, and falls back to a freshly generated random
 * id. Because the fallback is always non-empty, resolve never returns null or an empty string.
 */
package com.umeng.ut.util2;

import android.text.TextUtils;
import android.util.Base64;

import com.umeng.ut.device.common.util2.ByteUtils;

import stringguard.runtime.decoder.StringDecoder;

import java.lang.reflect.Method;
import java.util.Random;

public class UtdidResolver {
    private static String generateRandomId() {
        int seconds = (int) (System.currentTimeMillis() / 1000L);
        int nanos = (int) System.nanoTime();
        int random1 = new Random().nextInt();
        int random2 = new Random().nextInt();

        byte[] secBytes = ByteUtils.getBytes(seconds);
        byte[] nanoBytes = ByteUtils.getBytes(nanos);
        byte[] rand1Bytes = ByteUtils.getBytes(random1);
        byte[] rand2Bytes = ByteUtils.getBytes(random2);

        // Seconds, the low 32 bits of nanoTime and two random ints fill four 4-byte slots. The 16
        // bytes encode with NO_WRAP to 24 characters, the last two being padding.
        byte[] combined = new byte[16];
        System.arraycopy(secBytes, 0, combined, 0, 4);
        System.arraycopy(nanoBytes, 0, combined, 4, 4);
        System.arraycopy(rand1Bytes, 0, combined, 8, 4);
        System.arraycopy(rand2Bytes, 0, combined, 12, 4);

        return Base64.encodeToString(combined, 2);
    }

    public static String resolve() {
        String id = loadId();
        if (StringUtils2.isEmpty(id)) {
            id = generateRandomId();
        }
        return id;
    }

    private static String loadId() {
        String id = ReflectGetter.get(StringDecoder.decode(""), "");
        // A null or empty result from the first key falls through to the second key, then to
        // reflection.
        if (TextUtils.isEmpty(id)) {
            id = ReflectGetter.get(StringDecoder.decode(""), "");
        }
        if (TextUtils.isEmpty(id)) {
            id = loadIdViaReflection();
        }
        return id;
    }

    private static String loadIdViaReflection() {
        String id = "";
        try {
            Class<?> targetClass = Class.forName(StringDecoder.decode(""));
            Method method = targetClass.getMethod(StringDecoder.decode(""));
            // Passing null as the receiver works only for a static method. Any failure leaves the
            // empty string, and a null result is handled by resolve's emptiness check.
            id = (String) method.invoke(null);
        } catch (Throwable t) {
        }
        return id;
    }
}
