/*
 * Answers network questions from the active NetworkInfo of the connectivity service, reached
 * through the app context that GlobalAppRuntimeInfo holds. Every query falls back to a fixed
 * answer instead of throwing when the context, the service or the call is missing or fails.
 */
package anet.channel.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import anet.channel.GlobalAppRuntimeInfo;

/**
 * The device's network state, read from the connectivity service.
 */
public class NetworkStatusHelper {

    /**
     * Null when there is no context yet, no service or no active network, or when the call throws.
     */
    private static NetworkInfo activeInfo() {
        Context ctx = GlobalAppRuntimeInfo.getContext();
        if (ctx == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** Connected, or unknown (no context yet). */
    public static boolean isConnected() {
        // Before a context exists this returns true, unlike getStatus, which returns NO in that
        // case.
        if (GlobalAppRuntimeInfo.getContext() == null) return true;
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    public static boolean isProxy() {
        // Reads the JVM proxy system property; any non-empty host counts as a proxy.
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.isEmpty();
    }

    /** WIFI, MOBILE, ... or NO when there is no connection. */
    public static String getStatus() {
        NetworkInfo info = activeInfo();
        return info == null || !info.isConnected() ? "NO" : info.getTypeName();
    }

    public static String getNetworkSubType() {
        NetworkInfo info = activeInfo();
        if (info == null) return "unknown";
        String sub = info.getSubtypeName();
        // Falls back to the type name when the subtype name is null or empty; otherwise the
        // subtype name is returned.
        return sub == null || sub.isEmpty() ? info.getTypeName() : sub;
    }

    /** ConnectivityManager's background data restriction status, or -1 when unknown. */
    public static int getRestrictBackgroundStatus() {
        Context ctx = GlobalAppRuntimeInfo.getContext();
        // getRestrictBackgroundStatus exists only from API 24, so older devices give -1, as a
        // missing context does.
        if (ctx == null || Build.VERSION.SDK_INT < 24) return -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getRestrictBackgroundStatus();
        } catch (Exception e) {
            return -1;
        }
    }
}
