/*
 * Hashes a string into a fixed-length hex text; every failure is reported as null, with nothing
 * thrown.
 */
package securitycore.module.common.support.util.text.crypto;

import java.security.MessageDigest;

public final class DigestHelper {

    // SHA-1 of the UTF-8 bytes as lower-case hex; null if the value is null
    public static String digestHex(String value) {
        if (value == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"))) {
                // Each byte yields two digits, high nibble first, so the result is always 40
                // characters; the 0xf mask drops the sign bits of negative bytes.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
