/*
 * Gathers build, hardware and app properties into a process-wide singleton whose public fields
 * other classes read directly. getInstance creates it with double-checked locking on a volatile
 * field, and the constructor runs collectInfo. collectInfo fills most identifying fields only when
 * EventRuleManager permits the matching event number, leaving them null otherwise. The initialized
 * flag is set only after every field is filled, so a null context leaves all fields unset.
 * getAppVersion caches the version name in a static field.
 */
package cn.jiguang.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.jiguang.dispatch.Invoker;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.rules.EventRuleManager;

import obfuscator.runtime.strings.StringDecoder;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceInfo {
    private static final Object lock = new Object();
    /**
     * Volatile, so a thread that sees a non-null instance also sees its fully assigned fields.
     */
    private static volatile DeviceInfo instance;
    public String customId;
    public String serial;
    public String deviceId;
    public int flag;
    public String appKey;
    public String appVersion;
    public String systemInfo;
    public String sdkVersionString;
    public String targetSdkVersion;
    public String device;
    public String product;
    public String fingerprint;
    public String brand;
    public String model;
    public String manufacturer;
    public String networkInfo;
    public String simInfo;
    public String carrierInfo;
    private transient AtomicBoolean initialized = new AtomicBoolean(false);
    private static String cachedAppVersion;

    private DeviceInfo(Context context) {
        collectInfo(context);
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new DeviceInfo(context);
                }
            }
        }

        return instance;
    }

    private String trimOrNull(String value) {
        return (value != null) ? value.trim() : null;
    }

    private void collectInfo(Context context) {
        // With a null context every field keeps its default, but the instance is still created and
        // cached by getInstance.
        if (!initialized.get() && context != null) {
            systemInfo = trimOrNull(Build.VERSION.RELEASE) + StringDecoder.decode("") + Build.VERSION.SDK_INT;

            if (EventRuleManager.getInstance().canReportEvent(2009)) {
                model = trimOrNull(Build.MODEL);
            }

            if (EventRuleManager.getInstance().canReportEvent(2001)) {
                deviceId = cn.jiguang.util2.DeviceInfo.callStaticStringMethod(context, StringDecoder.decode(""),
                        StringDecoder.decode(""));
            }

            if (EventRuleManager.getInstance().canReportEvent(2008)) {
                manufacturer = trimOrNull(Build.MANUFACTURER);
            }

            if (EventRuleManager.getInstance().canReportEvent(2002)) {
                brand = trimOrNull(Build.BRAND);
            }

            if (EventRuleManager.getInstance().canReportEvent(2012)) {
                networkInfo = cn.jiguang.util2.DeviceInfo.getScreenResolution(context);
            }

            if (EventRuleManager.getInstance().canReportEvent(2000)) {
                simInfo = cn.jiguang.util2.DeviceInfo.getCachedSecureSetting(context);
            }

            // Defaults to a single space; Build.SERIAL replaces it only when the JConstants check
            // returns false and event 2013 is permitted.
            serial = " ";
            if (!JConstants.isAndroidQ(context, false, StringDecoder.decode(""))) {
                if(EventRuleManager.getInstance().canReportEvent(2013)){
                    serial = Build.SERIAL;
                }
            }

            device = trimOrNull(Build.DEVICE);
            product = trimOrNull(Build.PRODUCT);
            fingerprint = trimOrNull(Build.FINGERPRINT);
            appVersion = getAppVersion(context);
            appKey = ReportHelper.getPhoneInfo(context);
            flag = cn.jiguang.util2.DeviceInfo.isSystemApp(context) ? 1 : 0;

            // Unlike most identifying fields, carrierInfo is collected without an event permission
            // check.
            carrierInfo = cn.jiguang.util2.DeviceInfo.getCachedImsi(context, "");

            Object fp = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
            // Only a String result is kept; any other result leaves customId null.
            if (fp instanceof String) {
                customId = (String) fp;
            }

            sdkVersionString = "" + Build.VERSION.SDK_INT;
            targetSdkVersion = "" + context.getApplicationInfo().targetSdkVersion;
            initialized.set(true);
        }
    }

    private static String getAppVersion(Context context) {
        // A failed lookup leaves the cache null, so the next call tries again.
        if (cachedAppVersion == null) {
            try {
                PackageInfo packageInfo = cn.jiguang.util2.DeviceInfo.getPackageInfo3(context, 0);
                if (packageInfo != null) {
                    String versionName = packageInfo.versionName;
                    byte[] utf8Bytes = versionName.getBytes(StringDecoder.decode(""));
                    // Version names longer than 30 bytes are cut to their first 30 bytes
                    cachedAppVersion = utf8Bytes.length > 30 ? new String(utf8Bytes, 0, 30) : versionName;
                } else {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            } catch (Throwable e) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }

        // Never returns null; an empty string means the version could not be read.
        return cachedAppVersion == null ? "" : cachedAppVersion;
    }
}
