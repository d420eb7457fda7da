/*
 * Holds static, mutable version fields; versionCode and sdkVersion both start from
 * JPushConstants.SDK_VERSION_CODE. isEnabled reads JPushConstants.THIRD_ENABLE on every call.
 */
package cn.jpush.android.version;

import cn.jpush.android.local.JPushConstants;

/** The push API's version, and whether the vendor push channels are switched on. */
public class PushEnabler {
    public static String versionName = "1.0.0";
    public static int versionCode = JPushConstants.SDK_VERSION_CODE;
    public static int sdkVersion = JPushConstants.SDK_VERSION_CODE;

    public static boolean isEnabled() {
        return JPushConstants.THIRD_ENABLE;
    }
}
