/*
 * Stand-in for a hidden-string decoder that is not in the tree. It decodes
 * nothing: it hands back its argument unchanged (a byte array as its bytes stand).
 */
package core.strings;

import java.nio.charset.StandardCharsets;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String value) {
        return value;
    }

    public static String decode(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

}
