/*
 * Stand-in for a hidden-string decoder that is not in the tree. It decodes
 * nothing: it hands back its argument unchanged (a byte array as its bytes stand).
 */
package app.core;

import java.nio.charset.StandardCharsets;

public final class StringFogHelper {

    private StringFogHelper() {
    }

    public static String decrypt(String value) {
        return value;
    }

}
