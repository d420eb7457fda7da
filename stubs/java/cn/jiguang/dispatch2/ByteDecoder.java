/*
 * Stand-in for a hidden-string decoder that is not in the tree. It decodes
 * nothing: it hands back its argument unchanged (a byte array as its bytes stand).
 */
package cn.jiguang.dispatch2;

import java.nio.charset.StandardCharsets;

public final class ByteDecoder {

    private ByteDecoder() {
    }

    public static String decode(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    public static String decodeBytes(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

}
