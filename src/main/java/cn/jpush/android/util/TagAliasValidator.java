/*
 * Checks tags, aliases and mobile numbers, returning 0 for acceptable input and a
 * JPushInterface.ErrorCode value for the first problem found. Tags and aliases must fit in 40
 * bytes, and each check fully matches a regular expression compiled from a decoded string on every
 * call. Null or empty input counts as acceptable everywhere except isWellFormed, which returns
 * false for null.
 */
package cn.jpush.android.util;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import obfuscation.strings.runtime.StringDecoder;

import java.util.Set;
import java.util.regex.Pattern;

public class TagAliasValidator {

    public static final Pattern LEADING_PATTERN = Pattern.compile(StringDecoder.decode(""));
    public static final Pattern STANDALONE_PATTERN = Pattern.compile(StringDecoder.decode(""));
    public static final Pattern TRAILING_PATTERN = Pattern.compile(StringDecoder.decode(""));
    /**
     * Embeds the pattern sources of LEADING_PATTERN and TRAILING_PATTERN, through their toString,
     * between decoded text.
     */
    public static final Pattern COMPOSED_PATTERN = Pattern.compile(StringDecoder.decode("") + LEADING_PATTERN + StringDecoder.decode("") + TRAILING_PATTERN + StringDecoder.decode(""));

    public static final int TAG_MAX_LENGTH = 40;

    public static final Pattern SPARE_PATTERN = Pattern.compile(StringDecoder.decode(""));
    public static final Pattern EXTRA_PATTERN = Pattern.compile(StringDecoder.decode(""));

    /**
     * Over 1000 tags gives TOO_MANY_TAGS before any tag is read. Otherwise tags are checked in
     * iteration order and the first failure wins: null, too long, then pattern mismatch. The
     * length limit counts bytes in the default charset, so 14 characters of three bytes each (42
     * bytes) fail even though there are only 14.
     */
    public static int validateTags(Set<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return 0;
        }
        if (tags.size() > 1000) {
            return JPushInterface.ErrorCode.TOO_MANY_TAGS;
        } else {
            for (String tag : tags) {
                if (tag == null) {
                    return JPushInterface.ErrorCode.INVALID_TAGS;
                }
                if (tag.getBytes().length > TAG_MAX_LENGTH) {
                    return JPushInterface.ErrorCode.TOO_LONG_TAGS;
                }
                // The pattern is recompiled for every tag, so cost grows with the set size.
                if (!Pattern.compile(StringDecoder.decode("")).matcher(tag).matches()) {
                    return JPushInterface.ErrorCode.INVALID_TAGS;
                }
            }
            return 0;
        }
    }

    /**
     * The whole string must match; a partial match returns false.
     */
    public static boolean isWellFormed(String value){
        if(value == null){
            return false;
        }
        return Pattern.compile(StringDecoder.decode("")).matcher(value).matches();
    }

    /**
     * Uses the same 40-byte limit as tags, measured the same way.
     */
    public static int validateAlias(String alias) {
        if (alias == null || TextUtils.isEmpty(alias)) {
            return 0;
        }
        if (alias.getBytes().length > TAG_MAX_LENGTH) {
            return JPushInterface.ErrorCode.TOO_LONG_ALIAS;
        }
        if (!Pattern.compile(StringDecoder.decode("")).matcher(alias).matches()) {
            return JPushInterface.ErrorCode.INVALID_ALIAS;
        }

        return 0;
    }

    /**
     * Null or empty numbers return 0; anything else must fully match or gives
     * ERROR_CODE_INVALID_MOBILENUMBER.
     */
    public static int validateMobileNumber(String mobileNumber) {
        if (TextUtils.isEmpty(mobileNumber)) {
            return 0;
        }
        if (!Pattern.compile(StringDecoder.decode("")).matcher(mobileNumber).matches()) {
            return JPushInterface.ErrorCode.ERROR_CODE_INVALID_MOBILENUMBER;
        }
        return 0;
    }

}
