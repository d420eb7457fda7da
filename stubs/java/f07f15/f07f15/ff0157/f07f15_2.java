/*
 * Stand-in for a hidden-string decoder that is not in the tree. It decodes
 * nothing: it hands back its argument unchanged (a byte array as its bytes stand).
 */
package f07f15.f07f15.ff0157;

import java.nio.charset.StandardCharsets;

public final class f07f15_2 {

    private f07f15_2() {
    }

    public static String ff0157(String value) {
        return value;
    }

}
