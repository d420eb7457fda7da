/*
 * Two shared volatile flags, so a write from one thread is visible to readers on others.
 */
package anet.channel.util;

/**
 * When the app last went to the background, and whether it is coming back.
 */
public class AppLifecycle {
    public static volatile long lastEnterBackgroundTime = 0;
    public static volatile boolean isGoingForeground = false;
}
