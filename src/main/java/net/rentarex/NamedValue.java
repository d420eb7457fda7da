/*
 * Read-only name and value pair, used for request headers.
 */
package net.rentarex;

public interface NamedValue {
    String getName();

    String getValue();
}
