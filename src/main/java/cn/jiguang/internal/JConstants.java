/*
 * Process-wide static settings and flags that the rest of the core reads and writes directly.
 * getAppContext caches the first application context it sees, and isAndroidQ relies on that cache
 * for its target-SDK check.
 */
package cn.jiguang.internal;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The core's shared settings and state.
 */
public class JConstants {

    public static Context mApplicationContext;
    public static String APP_KEY;
    /** The core's build number; SdkBootstrap.sdkBuildNumber names the same build. */
    public static int SDK_VERSION_INT = 336;
    public static String SDK_NAME = "";
    public static boolean DEBUG_MODE = false;
    public static boolean CMD_TO_PRINT_ALL_LOG = false;
    /** Seconds between heartbeats (the server's config sets 30..86400). */
    public static int DEFAULT_HEARTBEAT_INTERVAL = 270;
    /** Seconds before the wake-up alarm; at least the heartbeat interval + 5. */
    public static int DEFAULT_ALARM_DELAY = DEFAULT_HEARTBEAT_INTERVAL + 5;
    public static int tcpSessionId;
    public static byte tcpAlgorithm;
    public static String testCountry;
    /**
     * Atomic flag that can be read and set across threads without extra locking.
     */
    public static final AtomicBoolean isCallInit = new AtomicBoolean(false);
    public static boolean isInstrumentationHookFailed = true;
    private static boolean testEnv;
    private static boolean forceAndroidQ;

    /**
     * Returns the application context of the given context, or the context itself when it has
     * none. Only the first non-null call fills the cache, and a null argument returns that cache,
     * which is null if it was never filled.
     */
    public static Context getAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            if (mApplicationContext == null) {
                mApplicationContext = app != null ? app : context;
            }
            return app != null ? app : context;
        }
        return mApplicationContext;
    }

    /**
     * Whether Android 10's limits on device ids apply: the device runs Q or later and,
     * when checkTarget is set, the app targets Q or later too.
     */
    public static boolean isAndroidQ(Context context, boolean checkTarget, String who) {
        if (forceAndroidQ) {
            return true;
        }
        // API 29 is Android 10, so older devices are never limited unless the test switch is on.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        if (!checkTarget) {
            return true;
        }
        Context ctx = getAppContext(context);
        // If no context was ever given or cached, the target check answers false.
        return ctx != null && ctx.getApplicationInfo().targetSdkVersion >= 29;
    }

    /** Test builds only: treat the device as Android Q. */
    public static void testAndroidQ() {
        // One-way switch: nothing here clears it, so isAndroidQ returns true for the rest of the
        // process.
        forceAndroidQ = true;
    }

    public static boolean isTestEnv() {
        return testEnv;
    }
}
