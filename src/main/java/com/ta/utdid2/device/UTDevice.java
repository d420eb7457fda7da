/*
 * Exposes the utdid two ways: getUtdid reads the process-wide DeviceInfo cache, while
 * getUtdidForUpdate asks UtdidStore to re-read its stores, or generate a new value, on every call.
 * Both return a fixed decoded fallback string instead of null or empty.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.umeng.ut.util2.StringUtils2;

import protect.strings.decoder.StringDecoder;

public class UTDevice {

    private static String loadUtdid(Context paramContext) {
        DeviceInfo deviceInfo = DeviceInfoCache.getDeviceInfo(paramContext);
        if (deviceInfo == null || StringUtils2.isEmpty(deviceInfo.getUtdid()))
            return StringDecoder.decode("");
        return deviceInfo.getUtdid();
    }

    private static String loadUtdidForUpdate(Context paramContext) {
        // Skips the memo in UtdidStore.getValue, so each call reads storage again.
        String str = UtdidStore.getInstance(paramContext).getOrCreateUtdid();
        if (str == null || StringUtils2.isEmpty(str))
            return StringDecoder.decode("");
        return str;
    }

    @Deprecated
    public static String getUtdid(Context paramContext) {
        return loadUtdid(paramContext);
    }

    @Deprecated
    public static String getUtdidForUpdate(Context paramContext) {
        return loadUtdidForUpdate(paramContext);
    }
}
