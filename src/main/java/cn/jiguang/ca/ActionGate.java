/*
 * A single process-wide on/off flag read and written through static methods.
 */
package cn.jiguang.ca;

/**
 * The core's global action gate (command 96 sets it; SdkBootstrap's action tasks and their
 * cross-process extras carry it): while it is off, no posted action runs.
 */
public class ActionGate {

    /**
     * Starts enabled; volatile so a change on one thread is seen at once by every other thread.
     */
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
