/*
 * Stand-in for a hidden-string decoder that is not in the tree. It decodes
 * nothing: it hands back its argument unchanged (a byte array as its bytes stand).
 */
package cn.jiguang.u;

import java.nio.charset.StandardCharsets;

public final class a {

    private a() {
    }

    public static String b(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

}
