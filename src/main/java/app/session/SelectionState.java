/*
 * Holds the selected variant in a static field that starts empty, which counts as the default
 * selection.
 */
package app.session;

/**
 * The selected variant of the SDK; empty is the default one.
 */
public final class SelectionState {
    private static String selection = "";

    public static String getSelection() {
        return selection;
    }

    public static boolean isDefaultSelection() {
        return selection.length() == 0;
    }
}
