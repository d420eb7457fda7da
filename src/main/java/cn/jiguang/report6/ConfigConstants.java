/*
 * Static values computed once at class load: several strings produced by calls to cn.jiguang.u.a.b
 * on byte arrays, two URL switches, the device manufacturer and the HTTPS scheme strings.
 */
package cn.jiguang.report6;

import android.os.Build;

/**
 * The core's fixed settings (one class for the names the files import it under): the config
 * service's key and IV, the hidden names, and the switches for test hosts (off).
 */
public class ConfigConstants {

    public static final String aesKey = cn.jiguang.u.a.b(new byte[]{});
    public static final String aesIv = cn.jiguang.u.a.b(new byte[]{});
    public static final String appKey = cn.jiguang.u.a.b(new byte[]{});
    public static final String defaultKey = cn.jiguang.u.a.b(new byte[]{});
    public static final String packageNameKey = cn.jiguang.u.a.b(new byte[]{});
    public static final String version = cn.jiguang.u.a.b(new byte[]{});
    /** Whether a test build's override URL replaces the built-in one. */
    public static boolean overrideEnabled = false;
    /**
     * Mutable at run time, unlike the final values around it.
     */
    public static boolean useOverrideUrl = false;
    /**
     * Build.MANUFACTURER is checked for null, so callers can use this value without their own null
     * check.
     */
    public static final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    /** Hosts must use TLS on Android 9+ (no clear text). */
    public static final String SCHEME_PREFIX = "https://";
    public static final String tagPrefix = "https";
}
