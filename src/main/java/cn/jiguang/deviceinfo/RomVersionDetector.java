/*
 * Reports a ROM version string chosen by device manufacturer: getRomVersion picks one of seven
 * getters by substring tests on the lowercased manufacturer, and each getter reads one system
 * property through getSystemProperty and keeps it in its own static field. Only non-empty values
 * are kept, so a failed or missing lookup is retried on the next call.
 */
package cn.jiguang.deviceinfo;

import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.ConfigConstants;

import stringcodec.core.runtime.StringDecoder;

/**
 * ROM版本检测器
 */
public class RomVersionDetector {
    private static String cachedMiuiVersion = "";
    private static String cachedColorOsVersion = "";
    private static String cachedVivoVersion = "";
    private static String cachedOppoVersion = "";
    private static String cachedEmuiVersion = "";
    private static String cachedFlymeVersion = "";
    private static String cachedSmartisanVersion = "";

    /**
     * Tests run in a fixed order and the first hit wins, so a manufacturer string containing two
     * of the substrings gets the earlier getter; two tests accept either of two substrings. A null
     * manufacturer raises an exception that is swallowed, and no match or any failure gives the
     * empty string.
     */
    public static String getRomVersion() {
        try {
            String romType = ConfigConstants.manufacturer.toLowerCase();
            if (romType.contains(StringDecoder.decode(""))) return getMiuiVersion();
            if (romType.contains(StringDecoder.decode(""))) return getSmartisanVersion();
            if (romType.contains(StringDecoder.decode("")) || romType.contains(StringDecoder.decode(""))) return getEmuiVersion();
            if (romType.contains(StringDecoder.decode(""))) return getFlymeVersion();
            if (romType.contains(StringDecoder.decode("")) || romType.contains(StringDecoder.decode(""))) return getColorOsVersion();
            if (romType.contains(StringDecoder.decode(""))) return getVivoVersion();
            if (romType.contains(StringDecoder.decode(""))) return getOppoVersion();
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Loads a class by name, looks up its declared method taking one String, and invokes it with
     * the class object as receiver, which is ignored when that method is static; the key and value
     * are logged at info level, and any Throwable is logged as an error and turns into the empty
     * string.
     */
    private static String getSystemProperty(String key) {
        try {
            Class[] paramTypes = {String.class};
            Object[] args = {key};
            Class targetClass = Class.forName(StringDecoder.decode(""));
            String propertyValue = (String) targetClass.getDeclaredMethod(StringDecoder.decode(""), paramTypes).invoke(targetClass, args);
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + key + StringDecoder.decode("") + propertyValue);
            return propertyValue;
        } catch (Throwable th) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + key + StringDecoder.decode("") + th.getMessage());
            return "";
        }
    }

    private static String getSmartisanVersion() {
        // TextUtils.isEmpty treats a null result as empty too, so a property that comes back null
        // is looked up again on every call rather than cached; the other getters follow the same
        // pattern.
        if (!TextUtils.isEmpty(cachedSmartisanVersion)) {
            return cachedSmartisanVersion;
        }
        cachedSmartisanVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedSmartisanVersion;
    }

    private static String getMiuiVersion() {
        if (!TextUtils.isEmpty(cachedMiuiVersion)) {
            return cachedMiuiVersion;
        }
        cachedMiuiVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedMiuiVersion;
    }

    private static String getVivoVersion() {
        if (!TextUtils.isEmpty(cachedVivoVersion)) {
            return cachedVivoVersion;
        }
        cachedVivoVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedVivoVersion;
    }

    private static String getColorOsVersion() {
        if (!TextUtils.isEmpty(cachedColorOsVersion)) {
            return cachedColorOsVersion;
        }
        cachedColorOsVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedColorOsVersion;
    }

    private static String getFlymeVersion() {
        if (!TextUtils.isEmpty(cachedFlymeVersion)) {
            return cachedFlymeVersion;
        }
        cachedFlymeVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedFlymeVersion;
    }

    private static String getEmuiVersion() {
        if (!TextUtils.isEmpty(cachedEmuiVersion)) {
            return cachedEmuiVersion;
        }
        cachedEmuiVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedEmuiVersion;
    }

    private static String getOppoVersion() {
        if (!TextUtils.isEmpty(cachedOppoVersion)) {
            return cachedOppoVersion;
        }
        cachedOppoVersion = getSystemProperty(StringDecoder.decode(""));
        return cachedOppoVersion;
    }

}
