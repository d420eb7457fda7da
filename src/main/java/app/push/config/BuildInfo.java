/*
 * Empty holder class whose private constructor keeps it from ever being instantiated.
 */
package app.push.config;

public final class BuildInfo {

    private BuildInfo() {
    }
}
