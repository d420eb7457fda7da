/*
 * Turns an int into a byte array; for example, 0x01020304 gives {1, 2, 3, 4} and -1 gives four
 * 0xFF bytes.
 */
package com.umeng.ut.device.common.util2;

public class ByteUtils {

    // big-endian, four bytes
    public static byte[] getBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
