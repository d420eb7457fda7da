/*
 * Collects device and network details: a lazily created single instance reads the Wi-Fi MAC
 * address once when it is built, while static helpers report the active network type and the
 * current locale. The device key is assembled from a base part and a suffix part, and getMacPrefix
 * returns its first eight characters. The model and brand getters read the stored session through
 * SessionManager, using the application context saved when the instance was built.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.identity.SessionManager;
import util.text.StringDecoder;

public class DeviceInfo {
    private static final String label = StringDecoder.decode("");

    private static DeviceInfo instance = null;
    private String macAddress;
    private final Context appContext;

    private DeviceInfo(Context context) {
        // The application context is kept rather than the caller's context, so the long-lived
        // instance holds the app-wide context that the later SessionManager lookups use.
        appContext = context.getApplicationContext();
        try {
            macAddress = ((WifiManager)context.getApplicationContext().getSystemService(
                StringDecoder.decode(""))).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            // Any failure here, such as a missing service or null connection info, is logged and
            // leaves macAddress null for the finally block to replace.
            TraceLogger.logException(e);
        } finally {
            // The finally block runs after both success and failure, so a null or "" address is
            // replaced by the decoded fallback.
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = StringDecoder.decode("");
            }
        }
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager conn = (ConnectivityManager)context.getApplicationContext()
            .getSystemService(StringDecoder.decode(""));
        try {
            NetworkInfo info = conn.getActiveNetworkInfo();
            // Mobile connections are mapped through their subtype to a finer NetworkType and Wi-Fi
            // maps directly; no active network, any other type, or an exception gives UNKNOWN.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.fromSubtype(info.getSubtype());
            }
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
        } catch (Exception e) {
            return NetworkType.UNKNOWN;
        }
        return NetworkType.UNKNOWN;
    }

    public static String getMacPrefix(Context context) {
        // The device key must be at least eight characters long, or substring throws
        // StringIndexOutOfBoundsException.
        return getInstance(context).getDeviceKey().substring(0, 8);
    }

    public static DeviceInfo getInstance(Context context) {
        // The first caller's context builds the instance; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    public static String getLocale(Context context) {
        // A null context, or any Throwable while reading the configuration, yields "" rather than
        // null.
        if (context == null) {
            return "";
        }
        try {
            // Locale.toString joins language and country with an underscore, for example "en_US".
            return context.getResources().getConfiguration().locale.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    public String getKeySuffix() {
        return StringDecoder.decode("");
    }

    public String getKeyBase() {
        return StringDecoder.decode("");
    }

    public String getDeviceKey() {
        String key = getKeyBase() + StringDecoder.decode("");
        String suffix = getKeySuffix();
        // When the suffix is empty, a decoded default is appended in its place, so the result is
        // base, decoded part, then the suffix or the default.
        return TextUtils.isEmpty(suffix) ? key + StringDecoder.decode("") : key
            + suffix;
    }

    // the device id of the stored id+token session
    public String getModel() {
        return SessionManager.getInstance(appContext).getDeviceId();
    }

    // the session id of the stored id+token session
    public String getBrand() {
        return SessionManager.getInstance(appContext).getSessionId();
    }

    /**
     * Returns the address captured in the constructor, or the fallback that replaced an empty
     * read.
     */
    public String getMacAddress2() {
        return macAddress;
    }
}
