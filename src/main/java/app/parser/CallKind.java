/*
 * Tells a call-shaped config entry from any other text by its shape alone, without reading its
 * arguments.
 */
package app.parser;

/**
 * Form of a config entry: CALL is "name(arg, ...)", anything else is NONE.
 */
public enum CallKind {
    NONE, CALL;

    public static CallKind parse(String entry) {
        if (entry == null) {
            return NONE;
        }
        int open = entry.indexOf('(');
        // The index is taken before trimming, so the name must come first: "f(x)" and " f(x) " are
        // CALL, "(x)" and "f(x" are NONE.
        return open > 0 && entry.trim().endsWith(")") ? CALL : NONE;
    }
}
