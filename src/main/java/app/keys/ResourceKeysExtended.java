/*
 * Holds one mutable static name that starts empty and can be set by other code.
 */
package app.keys;

public final class ResourceKeysExtended {
    public static String defaultName = "";
}
