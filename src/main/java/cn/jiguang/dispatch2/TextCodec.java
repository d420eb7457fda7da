/*
 * Stateless. The header check, the XOR and the handling of any other text all belong to
 * FileUtils.decodeString.
 */
package cn.jiguang.dispatch2;

import cn.jiguang.util2.FileUtils;

/** Stored config text: undoes the core's file encoding (header + XOR) when the text carries it. */
public class TextCodec {

    public static String decode(String text) {
        return FileUtils.decodeString(text);
    }
}
