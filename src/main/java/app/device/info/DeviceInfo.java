/*
 * Reads device, telephony, hardware and build properties and returns each as a string. Every
 * reader goes through read, which turns null into an empty string and catches any Throwable, such
 * as a SecurityException for a missing permission, giving an empty string too. Most getters are
 * static and take a Context; getCpuFrequency is an instance method reached through getInstance,
 * and getBootTime delegates to SystemInfo.
 */
package app.device.info;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;

import com.alipay.apmobilesecuritysdk.storage.DeviceStore;
import com.alipay.apmobilesecuritysdk.storage.MemoryCache;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * What the device tells about itself, as strings ("" when a value can't be read).
 */
public final class DeviceInfo {
    /**
     * An eager singleton, needed only for getCpuFrequency, the one instance method.
     */
    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Like a supplier but allowed to throw checked exceptions, so the lambdas below can read files
     * or call APIs without their own try blocks.
     */
    private interface Getter {
        Object get() throws Throwable;
    }

    private static String read(Getter getter) {
        try {
            Object value = getter.get();
            // String.valueOf turns numbers, booleans and StringBuilders into text; for example, 8
            // processors give "8".
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable t) {
            return "";
        }
    }

    // first line of a /proc file that starts with the prefix, without it
    private static String procLine(String file, String prefix) throws Exception {
        // Returns the trimmed text after the first ':' of the first line that matches, for example
        // "MemTotal:  3809224 kB" gives "3809224 kB". When a matching line has no ':', indexOf is
        // -1 and the whole line is kept; with no matching line the result is an empty string.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(prefix)) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        }
        return "";
    }

    // the device id the gateway gave this install
    public static String getApdid(Context context) {
        // The value comes from MemoryCache.getImei through read, so null or a failure gives an
        // empty string.
        return read(MemoryCache::getImei);
    }

    // the device holds no token of its own: the stored token info is used
    public static String getApdidToken(Context context) {
        return "";
    }

    public static String getClientKey(Context context) {
        // DeviceStore.getOrCreateUuid is called through read, so any failure there gives an empty
        // string instead of an id.
        return read(() -> DeviceStore.getOrCreateUuid(context));
    }

    public static String getAndroidId(Context context) {
        return read(() -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceId(Context context) {
        // Telephony failures, such as a SecurityException without READ_PHONE_STATE, end in read
        // and give an empty string.
        return read(() -> telephony(context).getDeviceId());
    }

    public static String getSubscriberId(Context context) {
        return read(() -> telephony(context).getSubscriberId());
    }

    public static String getSimSerial(Context context) {
        return read(() -> telephony(context).getSimSerialNumber());
    }

    public static String getNetworkOperator(Context context) {
        return read(() -> telephony(context).getNetworkOperator());
    }

    public static String getPhoneType(Context context) {
        // getPhoneType and getSimState return int constants, so the result is a number as text,
        // for example "1" for PHONE_TYPE_GSM.
        return read(() -> telephony(context).getPhoneType());
    }

    public static String getSimState(Context context) {
        return read(() -> telephony(context).getSimState());
    }

    public static String getWifiMac(Context context) {
        // The Wi-Fi service is taken from the application context, and the MAC text is passed
        // through as the platform reports it.
        return read(() -> ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
    }

    public static String getScreenSize(Context context) {
        return read(() -> {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Uses the same width*height format as PackageChecker.getScreenSize, but failures go
            // through read.
            return dm.widthPixels + "*" + dm.heightPixels;
        });
    }

    public static String getNetworkType(Context context) {
        return read(() -> {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no active network the result is an empty string; otherwise it is the type name,
            // such as "WIFI" or "MOBILE".
            return info == null ? "" : info.getTypeName();
        });
    }

    public static String getSensorInfo(Context context) {
        return read(() -> {
            StringBuilder sb = new StringBuilder();
            for (Sensor s : ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL)) {
                // Each sensor becomes "type,name,vendor;", and read turns the StringBuilder into
                // text.
                sb.append(s.getType()).append(',').append(s.getName()).append(',').append(s.getVendor()).append(';');
            }
            return sb;
        });
    }

    public static String getBatteryInfo(Context context) {
        return read(() -> {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // broadcast without subscribing. The result is level:status, for example "85:2" while
            // charging, with -1 for a missing extra.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery == null ? "" : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) + ":" + battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        });
    }

    public static String getRingerMode(Context context) {
        // The ringer mode as its int constant: 0 silent, 1 vibrate, 2 normal.
        return read(() -> ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    public static String getAccessibilityInfo(Context context) {
        // Gives "true" or "false" for whether accessibility is enabled.
        return read(() -> ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled());
    }

    public static String getInputMethod(Context context) {
        // The component id of the default keyboard, from secure settings.
        return read(() -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    public static String getUserAgent(Context context) {
        // The http.agent system property, the runtime's default HTTP user agent.
        return read(() -> System.getProperty("http.agent"));
    }

    public static String getCpuCount() {
        // The processors available to the VM right now.
        return read(() -> Runtime.getRuntime().availableProcessors());
    }

    // maximum frequency of the first core, kHz
    public String getCpuFrequency() {
        return read(() -> {
            // Reads one line; a missing file gives an empty string, and so does an empty file,
            // where readLine returns null and trim throws.
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
                return reader.readLine().trim();
            }
        });
    }

    public static String getCpuName() {
        return read(() -> procLine("/proc/cpuinfo", "Hardware"));
    }

    public static String getTotalMemory() {
        // The value keeps its unit, as in "3809224 kB", unlike the plain byte counts of the
        // storage getters.
        return read(() -> procLine("/proc/meminfo", "MemTotal"));
    }

    public static String getTotalStorage() {
        // Total bytes of the file system holding the data directory, as decimal text.
        return read(() -> new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
    }

    public static String getSdCardSize() {
        // The same byte count for the external storage directory.
        return read(() -> new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes());
    }

    public static String getKernelVersion() {
        // Reads the same property as PackageChecker.getKernelVersion, and both give an empty
        // string when it is absent.
        return read(() -> System.getProperty("os.version"));
    }

    /**
     * These return the Build constants directly, without the read wrapper.
     */
    public static String getBuildBoard() { return Build.BOARD; }
    public static String getBuildBrand() { return Build.BRAND; }
    public static String getBuildDevice() { return Build.DEVICE; }
    public static String getBuildDisplay() { return Build.DISPLAY; }
    public static String getBuildFingerprint() { return Build.FINGERPRINT; }
    public static String getBuildTags() { return Build.TAGS; }
    public static String getBuildManufacturer() { return Build.MANUFACTURER; }
    public static String getBuildModel() { return Build.MODEL; }
    public static String getBuildProduct() { return Build.PRODUCT; }
    public static String getBuildRelease() { return Build.VERSION.RELEASE; }
    /**
     * SDK_INT as decimal text, for example "33".
     */
    public static String getBuildSdk() { return String.valueOf(Build.VERSION.SDK_INT); }

    public static String getBootTime() {
        // The boot time in epoch milliseconds from SystemInfo, as text.
        return String.valueOf(SystemInfo.getBootTime());
    }
}
