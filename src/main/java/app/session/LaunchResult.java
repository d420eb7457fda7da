/*
 * Keeps the end state of the SDK page in static volatile fields, so a value written on one thread
 * is seen on others. It also formats an entry from a code, a message and a memo.
 */
package app.session;

import app.strings.StringDecoder;

/**
 * What the SDK's page ended with: whether it completed, and its result text.
 */
public final class LaunchResult {
    private static volatile boolean completed;
    private static volatile String result;

    public static void setCompleted(boolean value) {
        completed = value;
    }

    public static void setResult(String value) {
        result = value;
    }

    /**
     * The three arguments fill the decoded format's placeholders in the order given.
     */
    public static String formatEntry(String code, String message, String memo) {
        return String.format(StringDecoder.decode(""), code, message, memo);
    }

    /** The page was left by the user. */
    public static String describeDefault() {
        return formatEntry(StringDecoder.decode(""), StringDecoder.decode(""), "");
    }
}
