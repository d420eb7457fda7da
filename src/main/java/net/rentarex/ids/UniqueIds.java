/*
 * Eighteen public string constants, each produced by StringDecoder.decode when the class is first
 * initialized, so every later read sees the same fixed value.
 */
package net.rentarex.ids;

import text.codec.runtime.StringDecoder;

public class UniqueIds {
    /**
     * The decode calls run once, in declaration order, during static initialization; if any one
     * throws, initialization fails and none of the constants can be used.
     */
    public static final String uniqueKey1 = StringDecoder.decode("");
    public static final String uniqueKey2 = StringDecoder.decode("");
    public static final String uniqueKey3 = StringDecoder.decode("");
    public static final String uniqueKey4 = StringDecoder.decode("");
    public static final String uniqueKey5 = StringDecoder.decode("");
    public static final String uniqueKey6 = StringDecoder.decode("");
    public static final String uniqueKey7 = StringDecoder.decode("");
    public static final String uniqueKey8 = StringDecoder.decode("");
    public static final String uniqueKey9 = StringDecoder.decode("");
    public static final String uniqueKey10 = StringDecoder.decode("");
    public static final String uniqueKey11 = StringDecoder.decode("");
    public static final String uniqueKey12 = StringDecoder.decode("");
    public static final String uniqueKey13 = StringDecoder.decode("");
    public static final String uniqueKey14 = StringDecoder.decode("");
    public static final String uniqueKey15 = StringDecoder.decode("");
    public static final String uniqueKey16 = StringDecoder.decode("");
    public static final String uniqueKey17 = StringDecoder.decode("");
    public static final String uniqueKey18 = StringDecoder.decode("");
}
