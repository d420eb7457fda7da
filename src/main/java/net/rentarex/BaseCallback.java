/*
 * Empty marker type shared by every callback that Connection.submit accepts.
 */
package net.rentarex;

public interface BaseCallback {
}
