package anet.channel;

import android.content.Context;

import java.util.List;

/**
 * Runtime facts of the app the network SDK runs in.
 */
public class GlobalAppRuntimeInfo {
    private static volatile Context context;
    private static volatile String ttid;
    private static volatile String utdid;
    private static volatile String currentProcess;
    private static volatile long initTime;
    private static volatile boolean background;
    private static volatile List<String> bucketInfo;

    public static void setContext(Context ctx) { context = ctx; }
    public static Context getContext() { return context; }
    public static void setTtid(String v) { ttid = v; }
    public static void setUtdid(String v) { utdid = v; }
    public static void setCurrentProcess(String v) { currentProcess = v; }
    public static void setInitTime(long t) { initTime = t; }
    public static boolean isAppBackground() { return background; }
    public static List<String> getBucketInfo() { return bucketInfo; }

    public static String getCurrentProcess() {
        if (currentProcess == null && context != null) {
            currentProcess = context.getPackageName();
        }
        return currentProcess;
    }

    /** Whether this is the app's main process (named after the package). */
    public static boolean isTargetProcess() {
        String p = getCurrentProcess();
        return context == null || p == null || p.equals(context.getPackageName());
    }
}
