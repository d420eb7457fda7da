/*
 * Looks up property names by group and index, checking both against a table of group sizes.
 */
package cn.jiguang.rom;

import stringcodec.core.decode.StringDecoder;

/**
 * The system-property names RomInfo reads, by group (one group per kind of ROM detail) and
 * index. The names are hidden strings.
 */
public class RomKeys {
    /**
     * Index limits per group; for example, group 1 accepts indices 0 to 4, and group 4 accepts
     * only 0 and 1.
     */
    private static final int[] GROUP_SIZES = {46, 5, 15, 15, 2};

    /** The property name at (group, index), or an empty string outside the table. */
    public static String getKey(int group, int index) {
        // A negative or too-large group or index returns an empty string instead of throwing.
        if (group < 0 || group >= GROUP_SIZES.length || index < 0 || index >= GROUP_SIZES[group]) {
            return "";
        }
        return StringDecoder.decode("");
    }
}
