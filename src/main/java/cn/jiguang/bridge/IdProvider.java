/*
 * A static facade that hands the event module what it needs from the core. It returns ids from
 * DeviceIdProvider and ReportHelper, app, process and device facts from the platform and
 * DeviceInfo, and the opt-out state from ActionGate. It also runs tasks on TaskExecutor and
 * performs file reads and writes through FileUtils. Results leave either as an HTTP POST with a
 * ten-second timeout or through ReportSender's path. Each method delegates in a single call, so
 * this class keeps no state of its own.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;

import org.json.JSONObject;

import java.io.File;

import cn.jiguang.codec.HttpUtils2;
import cn.jiguang.remote2.ReportSender;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.NetworkUtils;

/**
 * What the event module (bridge, common) asks of the core: ids, app and device facts, a worker
 * thread, its file I/O and its two ways out (a report POST and the core's report path).
 */
public class IdProvider {

    /**
     * Ten seconds, used as the timeout for the report POST.
     */
    private static final int TIMEOUT_MS = 10000;

    /** The app key. */
    public static String getAppId(Context context) {
        return DeviceIdProvider.getAppKey(context);
    }

    /** The user id the server gave this install (0 before registration). */
    public static long getAppKey(Context context) {
        return ReportHelper.getLongInfo(context);
    }

    /** The registration id. */
    public static String getId(Context context) {
        return ReportHelper.getSavedString(context);
    }

    public static String getToken(Context context) {
        return ReportHelper.getSavedString(context);
    }

    public static String getIdentity(Context context) {
        // This comes from the device package's DeviceIdProvider, not from the router
        // DeviceIdProvider imported above.
        return cn.jiguang.device.DeviceIdProvider.getDeviceId(context);
    }

    public static String getGoogleAdId(Context context) {
        return cn.jiguang.deviceinfo2.DeviceInfo.getOaid(context);
    }

    public static String getImei(Context context) {
        return DeviceInfo.getImei();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = DeviceInfo.getPackageInfo3(context, 0);
        // Returns an empty string rather than null when the package info or its version name is
        // missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getProcessName(Context context) {
        return DeviceInfo.getProcessName(context);
    }

    public static int getPid(Context context) {
        // The pid of the process running this code, which may be one of several processes of the
        // app.
        return Process.myPid();
    }

    /** The user turned the core's actions off (the action gate). */
    public static boolean isOptOut(Context context) {
        return !cn.jiguang.ca.ActionGate.isEnabled();
    }

    public static boolean isUserPresent(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive is true while the screen is on; a missing service counts as
        // false.
        return pm != null && pm.isInteractive();
    }

    public static JSONObject getExtraInfo(Context context) {
        return cn.jiguang.deviceinfo2.DeviceInfo.fetchDeviceInfo(context);
    }

    /** The phone's operator and network type. */
    public static JSONObject getPhoneInfo(Context context) {
        JSONObject info = new JSONObject();
        // Any failure leaves whatever fields were already put in place, so callers may get an
        // empty or partial object.
        try {
            info.put("operator", NetworkUtils.getNetworkOperator(context));
            info.put("network", NetworkUtils.getNetworkTypeName(context));
        } catch (Throwable ignored) {
        }
        return info;
    }

    public static Bundle getLocation(Context context) {
        return cn.jiguang.cellinfo.LbsCollector.getInstance().getLocationBundle(context);
    }

    /**
     * No custom prefix is set: the prefix is null and hasCustomPrefix reports false.
     */
    public static String getCustomPrefix() {
        return null;
    }

    public static boolean hasCustomPrefix() {
        return false;
    }

    public static void runAsync(Runnable task) {
        // The task runs on TaskExecutor under this class's name, not on the calling thread.
        TaskExecutor.execute("IdProvider", task);
    }

    /** POSTs the payload to the report URL (the key) and gives back the reply's text, or null. */
    public static String sendReport(Context context, String url, JSONObject payload) {
        // The payload must not be null, because it is serialised before the request is made.
        return HttpUtils2.postRequest(url, TIMEOUT_MS, payload.toString());
    }

    /** Hands the events to the core's report path. */
    public static void upload(Context context, JSONObject payload) {
        // A null callback means the caller is never told whether the upload succeeded.
        ReportSender.sendObject(context, payload, null);
    }

    public static String readText(File file) {
        return FileUtils.readFileString(file);
    }

    public static void writeText(File file, String text) {
        // Goes through FileUtils' encoded write; writeRaw below writes the plain UTF-8 bytes
        // instead.
        FileUtils.writeEncodedToFile(file, text);
    }

    public static void writeRaw(File file, String text) {
        try {
            // Any failure, including an I/O error, is swallowed, so the write can fail without the
            // caller knowing.
            FileUtils.writeBytesToFile(file, text.getBytes("UTF-8"));
        } catch (Throwable ignored) {
        }
    }
}
