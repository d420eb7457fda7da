/*
 * Builds two small string maps of environment details for the request payload. collectBasic
 * returns at most one entry, whose value is empty, and collectDetails reads OS, root and emulator
 * state plus build and boot properties from EnvironmentInfo and DeviceInfo. Both methods hold the
 * class lock, so their calls run one at a time. PayloadSigner fills its cache with collectDetails
 * once and merges collectBasic on every getParams call.
 */
package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.log.TaskReporter;

import app.device.info.DeviceInfo;
import support.mobile.security.sdk.core.collect.EnvironmentInfo;
import support.text.decode.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public final class ExtraInfoCollector {
    /**
     * Any Throwable is swallowed, so the caller always gets a map; it is empty if the failure came
     * before the put.
     */
    public static synchronized Map<String, String> collectBasic() {
        Map<String, String> hashMap;
        synchronized (ExtraInfoCollector.class) {
            hashMap = new HashMap();
            try {
                String key = StringDecoder.decode("");
                new TaskReporter();
                hashMap.put(key, "");
            } catch (Throwable th) {
            }
        }
        return hashMap;
    }

    /**
     * Unlike collectBasic there is no try/catch here, so an exception from any getter reaches the
     * caller and no map is returned.
     */
    public static synchronized Map<String, String> collectDetails(Context context) {
        Map<String, String> hashMap;
        synchronized (ExtraInfoCollector.class) {
            // The returned instances are not kept; only the static getters below supply values.
            EnvironmentInfo.getInstance();
            DeviceInfo.getInstance();
            hashMap = new HashMap();
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getOsName());
            // The boolean result chooses between two decoded constants, so root state, and
            // emulator state on the next line, are stored as strings rather than as true or false.
            hashMap.put(StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode(EnvironmentInfo.isRooted() ? "" : "")).toString());
            hashMap.put(StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode(EnvironmentInfo.isEmulator(context) ? "" : "")).toString());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getSerial());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getRadioVersion());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBootloader());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getHardware());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBaseband());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBuildId());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBuildType());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBuildUser());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getBuildTime());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getCodename());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getIncremental());
            hashMap.put(StringDecoder.decode(""), EnvironmentInfo.getSecurityPatch());
            hashMap.put(StringDecoder.decode(""), DeviceInfo.getBootTime());
        }
        return hashMap;
    }
}
