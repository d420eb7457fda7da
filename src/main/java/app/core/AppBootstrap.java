/*
 * Static startup hub. init runs from the Application: it records the app version and a device-info
 * JSON, puts the application in the shared registry, starts the device-security work on a
 * background thread, and then initialises networking and push. configure stores the start URL that
 * getUrl returns, applyExtraInfo merges install data into deviceInfo, and startLoadingOrLaunch
 * shows loading and opens the main screen. Other startup code reads the registry and these static
 * fields.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analytics.tracker.SessionTracker;
import app.apk.util.ApkUtils;
import app.device.identity.DeviceIdentifier;
import app.identity.IdentityManager;
import app.webview.LoadingManager;
import com.prinenia.hall.activity.MainActivity;
import net.rentarex.init.NetworkInit;
import cn.jpush.android.api.JPushInterface;

/**
 * The app's start: keeps what App and MainActivity hand it and starts the parts behind them.
 */
public final class AppBootstrap {

    /** The app's version name; the push tags carry it. */
    public static String appVersion;
    /** What the pages are told about this device and install. */
    public static JSONObject deviceInfo = new JSONObject();

    /** Name of the thread that starts the device-security SDK. */
    public static final String SDK_START_THREAD = "device-security-start";
    /**
     * A concurrent map, because the background start thread and the UI thread can both reach it.
     */
    private static final Map<String, Object> registry = new ConcurrentHashMap<>();
    /**
     * Stays null until configure runs, so getUrl returns null before that.
     */
    private static String url;

    private AppBootstrap() {
    }

    public static void init(Application app, String appChannel, String key) {
        try {
            appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version keeps the field non-null for the push tags and for deviceInfo.
            appVersion = "";
        }
        // Filled in a fresh object and assigned only once complete; this replaces the earlier
        // object, so any keys applyExtraInfo merged before init are lost.
        JSONObject info = new JSONObject();
        try {
            info.put("channel", appChannel);
            info.put("version", appVersion);
            info.put("installId", ApkUtils.getInstallationId(app));
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
        } catch (JSONException ignored) {
        }
        deviceInfo = info;
        // Stores the Application under a key from StringFogHelper.decrypt; startLoadingOrLaunch
        // adds the launcher activity the same way.
        registry.put(StringFogHelper.decrypt(""), app);
        // device-security SDK: id+token from the backend, then the device token (collection and report)
        new Thread(() -> {
            // On a named background thread, identity info is fetched before the device token is
            // requested, and init returns without waiting for either.
            IdentityManager.getInfo(app);
            DeviceIdentifier.getApdidToken(SessionTracker.getInstance(), app, new HashMap<>());
        }, SDK_START_THREAD).start();
        // Networking and push start right after the thread is launched, so they can run before the
        // device-security work has finished.
        NetworkInit.init(app, new HashMap<String, Object>());
        JPushInterface.init(app);
    }

    public static void configure(String startUrl, Map<String, String> values, Context context) {
        // Calling configure again replaces the stored start URL.
        url = startUrl;
    }

    /** Adds the install data (from the deep-link SDK) to what the pages are told. */
    public static void applyExtraInfo(JSONObject extra) {
        // Copies every key of extra into deviceInfo and overwrites keys with the same name; a
        // value that put rejects, such as a non-finite double, is skipped.
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                deviceInfo.put(key, extra.get(key));
            } catch (JSONException ignored) {
            }
        }
    }

    /** Shows loading over the launcher and opens the hall's main screen. */
    public static void startLoadingOrLaunch(Activity activity) {
        // The launcher activity goes into the registry before the main screen starts, and the
        // launcher itself is not finished here.
        registry.put(StringFogHelper.decrypt(""), activity);
        new LoadingManager(activity).show2();
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /** The start page of the hall. */
    public static String getUrl() {
        return url;
    }

    public static Map<String, Object> getRegistry() {
        return registry;
    }
}
