/*
 * The constructor gathers every field once, from Build, the locale, the time zone, the display and
 * the telephony service. getInstance builds the object on first use, and every later caller shares
 * those values, so later locale, time zone or rotation changes do not show. Fields start as "" and
 * keep that default unless set here.
 */
package cn.jiguang.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/** The device fields the long connection's register packet carries, read once per process. */
public class DeviceInfo {
    private static volatile DeviceInfo instance;

    public String version = "";
    public String imsi = "";
    public String osRelease = "";
    public String model = "";
    public String baseband = "";
    public String buildId = "";
    public String language = "";
    public String timezone = "";
    public String resolution = "";
    public String manufacturer = "";
    public String brand = "";
    public String serialNumber = "";
    public String caid = "";
    public String territoryCode = "";

    private DeviceInfo(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A failed package lookup and a null version name both leave version as "".
            version = pi.versionName == null ? "" : pi.versionName;
        } catch (Throwable ignored) {
        }
        osRelease = Build.VERSION.RELEASE;
        model = Build.MODEL;
        String radio = Build.getRadioVersion();
        // getRadioVersion can return null, which becomes "" so the field is never null.
        baseband = radio == null ? "" : radio;
        buildId = Build.ID;
        language = Locale.getDefault().toString();
        timezone = TimeZone.getDefault().getID();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in pixels joined by "*", for example 1080*2340, as measured in the
        // orientation at first read.
        resolution = dm.widthPixels + "*" + dm.heightPixels;
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        serialNumber = Build.UNKNOWN;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                territoryCode = tm.getNetworkCountryIso();
            }
        } catch (Throwable ignored) {
        }
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    // The application context is preferred so the shared instance does not keep an
                    // activity alive.
                    instance = new DeviceInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return instance;
    }
}
