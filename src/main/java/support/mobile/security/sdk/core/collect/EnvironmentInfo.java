/*
 * Reads device and OS facts from Build and the system properties, plus two heuristics: root by an
 * su file and emulator by build strings. Every method is static, so the singleton instance holds
 * no state. The readers ask the platform again on each call and cache nothing.
 */
package support.mobile.security.sdk.core.collect;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class EnvironmentInfo {
    private static final EnvironmentInfo instance = new EnvironmentInfo();

    public static EnvironmentInfo getInstance() {
        return instance;
    }

    public static String getOsName() {
        return System.getProperty("os.name", "");
    }

    // an su binary on one of the usual paths
    public static boolean isRooted() {
        // Only existence is tested, not whether the file can be executed; the first hit returns
        // true at once.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmulator(Context context) {
        // True if any one of the four build markers matches, for example a FINGERPRINT starting
        // with "generic".
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk");
    }

    public static String getSerial() {
        try {
            // Build.getSerial can throw, for example a SecurityException without permission or a
            // missing method on old API levels; every such failure gives Build.UNKNOWN.
            return Build.getSerial();
        } catch (Throwable t) {
            return Build.UNKNOWN;
        }
    }

    public static String getRadioVersion() {
        // getRadioVersion can return null, which becomes an empty string here; getBaseband reuses
        // this method.
        String radio = Build.getRadioVersion();
        return radio == null ? "" : radio;
    }

    public static String getBootloader() { return Build.BOOTLOADER; }
    public static String getHardware() { return Build.HARDWARE; }
    public static String getBaseband() { return getRadioVersion(); }
    public static String getBuildId() { return Build.ID; }
    public static String getBuildType() { return Build.TYPE; }
    public static String getBuildUser() { return Build.USER; }
    /**
     * Build.TIME is the build time in milliseconds, returned as decimal text.
     */
    public static String getBuildTime() { return String.valueOf(Build.TIME); }
    public static String getCodename() { return Build.VERSION.CODENAME; }
    public static String getIncremental() { return Build.VERSION.INCREMENTAL; }
    public static String getSecurityPatch() { return Build.VERSION.SECURITY_PATCH; }
}
