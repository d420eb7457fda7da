/*
 * Builds a delimited device description string for one shared instance from system properties, two
 * persisted identifiers, Wi-Fi connection data and, optionally, a security token. buildDeviceInfo
 * computes a fingerprint on its first call and keeps it. On every call it re-reads network type,
 * brand, model, the identifiers from loadOrCreateSessionId and getDeviceId, and the Wi-Fi SSID and
 * BSSID, then joins them with decoded separators. Both identifiers live in one private preferences
 * file: each is generated on first read and reused afterwards. When a session manager is passed,
 * its token is cached and an APSecuritySdk token is requested with a bounded wait.
 */
package app.device.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.alipay.apmobilesecuritysdk.face.APSecuritySdk;

import common.text.codec.StringDecoder;

import app.device.DeviceInfo;
import app.device.PackageChecker;
import app.device.TraceLogger;
import app.identity.SessionManager;
import app.keys.ResourceKeysExtended;
import app.logging.EventLogger;
import app.session.SelectionState;
import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Only one instance exists, because the constructor is private and creation goes through the
 * synchronized getInstance.
 */
public class DeviceIdentifier {
    /**
     * deviceIdKey and tokenKey are two keys in the same preferences file named by prefsName.
     */
    private static final String prefsName = StringDecoder.decode("");
    private static final String deviceIdKey = StringDecoder.decode("");
    private static final String tokenKey = StringDecoder.decode("");

    /**
     * Built only while empty, so it is computed once per instance and later locale, screen or text
     * size changes do not appear in it.
     */
    private String deviceFingerprint;
    /**
     * Changed only when buildDeviceInfo gets a non-null session manager; until then it is null and
     * StringBuilder appends it as the text null.
     */
    private String cachedToken;
    /**
     * The constructor may extend this with an underscore and the current selection.
     */
    private String sessionTag = StringDecoder.decode("");
    private static volatile DeviceIdentifier instance;

    private static String blankValue() {
        return StringDecoder.decode("");
    }

    /**
     * A null context or any failure, such as the package lookup throwing, yields an empty string
     * instead of an exception.
     */
    public static String getAppVersionInfo(Context context) {
        try {
            if (context == null) {
                return "";
            }
            String pkgName = context.getPackageName();
            // Flags 0 request basic package data only, which is enough for versionCode.
            android.content.pm.PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            StringBuilder result = new StringBuilder();
            result.append(StringDecoder.decode(""));
            result.append(pkgName);
            result.append(StringDecoder.decode(""));
            result.append(pkgInfo.versionCode);
            result.append(StringDecoder.decode(""));
            return result.toString();
        } catch (Exception error) {
            return "";
        }
    }

    private static String getPlatformTag() {
        return StringDecoder.decode("");
    }

    /**
     * getConnectionInfo may return null, in which case the decoded fallback is returned in place
     * of a BSSID.
     */
    private static String getWifiBssid(Context context) {
        WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext()
                .getSystemService(StringDecoder.decode(""))).getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getBSSID() : StringDecoder.decode("");
    }

    /**
     * Returns the stored value if present. Otherwise it picks the brand when a session id exists,
     * else part of the utdid, else a random id, and persists the choice so later calls return the
     * same value.
     */
    public static String loadOrCreateSessionId() {
        Context context = UtdidManager.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        String id = prefs.getString(tokenKey, null);
        if (TextUtils.isEmpty(id)) {
            String sessionId = SessionManager.getInstance(context).getId();
            if (TextUtils.isEmpty(sessionId)) {
                String utdid = UtdidManager.getInstance().getUtdid();
                // The length check keeps substring(3, 18) in bounds; a 24-character utdid yields
                // the 15 characters at indices 3 through 17.
                id = (TextUtils.isEmpty(utdid) || utdid.length() < 18) ? generateRandomId() : utdid.substring(3, 18);
            } else {
                id = DeviceInfo.getInstance(context).getBrand();
            }
            // apply writes asynchronously, but the returned id is already final for this call.
            prefs.edit().putString(tokenKey, id).apply();
        }
        return id;
    }

    private static String getWifiSsid(Context context) {
        WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext()
                .getSystemService(StringDecoder.decode(""))).getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getSSID() : StringDecoder.decode("");
    }

    /**
     * Hex of the current millis followed by a number from 1000 to 9999, always four digits; millis
     * 4096 and nextInt 3821 give "1000" + "4821" = "10004821".
     */
    private static String generateRandomId() {
        return Long.toHexString(System.currentTimeMillis()) +
                (new Random().nextInt(9000) + 1000);
    }

    /**
     * Same load-or-create pattern as loadOrCreateSessionId, but it uses the model when a session
     * id exists and a random id otherwise, with no utdid path.
     */
    public static String getDeviceId() {
        Context context = UtdidManager.getInstance().getContext();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        String deviceId = prefs.getString(deviceIdKey, null);
        if (TextUtils.isEmpty(deviceId)) {
            if (TextUtils.isEmpty(SessionManager.getInstance(context).getId())) {
                deviceId = generateRandomId();
            } else {
                deviceId = DeviceInfo.getInstance(context).getModel();
            }
            prefs.edit().putString(deviceIdKey, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Reads the default text size in pixels from a throwaway TextView, as a float string such as
     * "42.0".
     */
    private static String getTextScale(Context context) {
        return Float.toString(new TextView(context).getTextSize());
    }

    /**
     * Blocks the caller for up to about 3 seconds while the security SDK answers.
     */
    public static String getApdidToken(SessionTracker tracker, Context context, HashMap params) {
        return fetchApdidToken(tracker, context, params);
    }

    // Runs the token request on a worker thread and gives up after 3 seconds.
    private static String requestTokenWithTimeout(final SessionTracker tracker, final Context context, final HashMap<String, String> params) {
        // The pool is shut down in the finally block; shutdown does not interrupt the running
        // task, so a slow request keeps its thread until it ends.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future<String> tokenFuture = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return requestToken();
            }

            public String requestToken() throws Exception {
                return getApdidToken(tracker, context, params);
            }
        });
        try {
            // Timeout, interruption and execution failures all land in the catch, are logged, and
            // produce an empty string.
            return tokenFuture.get(3000L, TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            EventLogger.logError(tracker, StringDecoder.decode(""),
                    StringDecoder.decode(""), error);
            return "";
        } finally {
            executorService.shutdown();
        }
    }

    private static String fetchApdidToken(SessionTracker tracker, Context context, HashMap<String, String> params) {
        // The one-element array lets the anonymous listener write a result, since captured locals
        // must be effectively final.
        final String[] tokenResult = new String[]{""};
        try {
            APSecuritySdk sdk = APSecuritySdk.getInstance(context);
            final ConditionVariable variable = new ConditionVariable();
            sdk.initToken(0, params, new com.alipay.apmobilesecuritysdk.face.APSecuritySdk.InitResultListener() {
                @Override
                public void onResult(APSecuritySdk.TokenResult result) {
                    // A null result leaves the empty default, but the variable is still opened so
                    // the waiting thread resumes at once.
                    if (result != null) {
                        tokenResult[0] = result.apdidToken;
                    }
                    variable.open();
                }
            });
            // Wait up to 3 seconds for the asynchronous token callback.
            variable.block(3000L);
        } catch (Throwable error) {
            TraceLogger.logException(error);
            EventLogger.logError(tracker, StringDecoder.decode(""),
                    StringDecoder.decode(""), error);
        }
        // An empty token is reported whether the cause was a timeout, a null result or an
        // exception.
        if (TextUtils.isEmpty(tokenResult[0])) {
            EventLogger.logWarning(tracker, StringDecoder.decode(""),
                    StringDecoder.decode(""), StringDecoder.decode(""));
        }
        TraceLogger.logInfo(StringDecoder.decode(""),
                StringDecoder.decode("") + tokenResult[0]);
        return tokenResult[0];
    }

    /**
     * Field positions follow the append order exactly, so inserting or reordering a field shifts
     * every later position.
     */
    public String buildDeviceInfo(SessionTracker tracker, SessionManager sessionMgr) {
        Context context = UtdidManager.getInstance().getContext();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        // Only this block is cached; everything after it is read again on every call.
        if (TextUtils.isEmpty(deviceFingerprint)) {
            StringBuilder fingerprintBuilder = new StringBuilder();
            fingerprintBuilder.append(StringDecoder.decode("")).append(StringDecoder.decode(""));
            String osVersion = PackageChecker.getOsVersion();
            String kernelVersion = PackageChecker.getKernelVersion();
            String locale = PackageChecker.getLocale(context);
            String mainVersion = PackageChecker.getMainVersion(context);
            String screenSize = PackageChecker.getScreenSize(context);
            String textScale = getTextScale(context);
            fingerprintBuilder.append(osVersion).append(StringDecoder.decode(""));
            fingerprintBuilder.append(kernelVersion).append(StringDecoder.decode(""));
            fingerprintBuilder.append(locale).append(StringDecoder.decode(""));
            fingerprintBuilder.append(mainVersion).append(StringDecoder.decode(""));
            fingerprintBuilder.append(screenSize).append(StringDecoder.decode(""));
            fingerprintBuilder.append(textScale);
            deviceFingerprint = fingerprintBuilder.toString();
        }
        String networkType = DeviceInfo.getNetworkType(context).getName();
        String platformTag = PackageChecker.getChannel(context);
        String blankField = blankValue();
        String brand = deviceInfo.getBrand();
        String model = deviceInfo.getModel();
        // These calls may create and persist an identifier the first time they run.
        String localSessionId = loadOrCreateSessionId();
        String deviceId = getDeviceId();
        // A null manager keeps whatever token an earlier call cached.
        if (sessionMgr != null) {
            cachedToken = sessionMgr.getToken();
        }
        // Each occurrence of the decoded substring is replaced with a space in the raw build
        // strings.
        String manufacturer = Build.MANUFACTURER.replace(StringDecoder.decode(""), " ");
        String modelName = Build.MODEL.replace(StringDecoder.decode(""), " ");
        boolean hasFiles = UtdidManager.hasKnownFiles();
        String resolution = deviceInfo.getMacAddress2();
        String wifiSsid = getWifiSsid(context);
        String wifiBssid = getWifiBssid(context);
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append(deviceFingerprint);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(networkType);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(platformTag);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(blankField);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(brand);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(model);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(cachedToken);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(manufacturer);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(modelName);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(hasFiles);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(resolution);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(getPlatformTag());
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(sessionTag);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(localSessionId);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(deviceId);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(wifiSsid);
        infoBuilder.append(StringDecoder.decode(""));
        infoBuilder.append(wifiBssid);
        // Only with a session manager is the token requested, which can block this thread for up
        // to 3 seconds.
        if (sessionMgr != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put(StringDecoder.decode(""),
                    SessionManager.getInstance(context).getId());
            params.put(StringDecoder.decode(""),
                    UtdidManager.getInstance().getUtdid());
            String apdidToken = requestTokenWithTimeout(tracker, context, params);
            // The token and its separator are added only when non-empty, so the field count
            // differs between calls.
            if (!TextUtils.isEmpty(apdidToken)) {
                infoBuilder.append(StringDecoder.decode(""));
                infoBuilder.append(apdidToken);
            }
        }
        // A final decoded terminator is always appended, with or without a token.
        infoBuilder.append(StringDecoder.decode(""));
        return infoBuilder.toString();
    }

    /**
     * Returns null until buildDeviceInfo has run with a non-null session manager.
     */
    public String getToken() {
        return cachedToken;
    }

    /**
     * The selection is read once here, so a later selection change does not alter sessionTag for
     * this instance.
     */
    private DeviceIdentifier() {
        String selectionInfo = SelectionState.getSelection();
        if (!SelectionState.isDefaultSelection()) {
            sessionTag = sessionTag + "_" + selectionInfo;
        }
    }

    /**
     * Synchronizing the whole method makes the lazy check and creation run as one step, so two
     * threads cannot create two instances.
     */
    public static synchronized DeviceIdentifier getInstance() {
        if (instance == null) {
            instance = new DeviceIdentifier();
        }
        return instance;
    }

    /**
     * Ignores null or empty input. It writes to the default shared preferences and a static field,
     * and leaves the private file read by getDeviceId untouched.
     */
    public static synchronized void setDeviceId(String replacement) {
        if (TextUtils.isEmpty(replacement)) return;
        Context context = UtdidManager.getInstance().getContext();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(StringDecoder.decode(""), replacement)
                .apply();
        ResourceKeysExtended.defaultName = replacement;
    }
}
