/*
 * Gathers device identifiers and hardware, build and system properties into one string map for a
 * device report. Four identity values are read live from DeviceInfo first and, where blank, taken
 * from the TokenInfo that TokenInfoStore loaded. The merged set is serialized to JSON and written
 * through SecureStore both as a property and into preferences, so a later run can fall back to it.
 * The remaining map values come straight from DeviceInfo getters, with two keys given fixed empty
 * strings. PayloadSigner merges the result into its parameter cache.
 */
package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.log.LogWriter;
import com.alipay.apmobilesecuritysdk.f.SecureStore;
import com.alipay.apmobilesecuritysdk.storage.TokenInfo;
import com.alipay.apmobilesecuritysdk.storage.TokenInfoStore;

import app.device.info.DeviceInfo;
import app.support.util.StringUtils2;
import support.text.decode.StringDecoder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DeviceInfoCollector {
    /**
     * Returns a new HashMap on each call. With a null context the persisting step is skipped but
     * the map is still built, and the context-taking getters receive that null.
     */
    public static Map<String, String> collectDeviceInfo(Context context) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        Map<String, String> hashMap = new HashMap();
        // Loaded before the live reads so it can fill gaps. A null result skips the fallback, and
        // blank live values then stay blank in both the stored JSON and the returned map.
        TokenInfo loadTokenInfo = TokenInfoStore.loadTokenInfo(context);
        String apdid = DeviceInfo.getApdid(context);
        String apdidToken = DeviceInfo.getApdidToken(context);
        String clientKey = DeviceInfo.getClientKey(context);
        String androidId = DeviceInfo.getAndroidId(context);
        // Fall back to the stored token info for values that could not be read
        if (loadTokenInfo != null) {
            if (StringUtils2.isBlank(apdid)) {
                apdid = loadTokenInfo.getApdid();
            }
            if (StringUtils2.isBlank(apdidToken)) {
                apdidToken = loadTokenInfo.getApdidToken();
            }
            if (StringUtils2.isBlank(clientKey)) {
                clientKey = loadTokenInfo.getClientKey();
            }
            if (StringUtils2.isBlank(androidId)) {
                androidId = loadTokenInfo.getAndroidId();
            }
        }
        // Holds the merged values, so a blank live apdid with a stored apdid of "x" persists "x".
        // The extra slot is always the empty string here, so the stored JSON always carries an
        // empty extra field.
        TokenInfo tokenInfo = new TokenInfo(apdid, apdidToken, clientKey, "", androidId);
        // The preferences write needs a context; without one nothing is stored, yet collection
        // goes on below.
        if (context != null) {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put(StringDecoder.decode(""), tokenInfo.getApdid());
                jSONObject.put(StringDecoder.decode(""), tokenInfo.getApdidToken());
                jSONObject.put(StringDecoder.decode(""), tokenInfo.getClientKey());
                jSONObject.put(StringDecoder.decode(""), tokenInfo.getExtra());
                jSONObject.put(StringDecoder.decode(""), tokenInfo.getAndroidId());
                // The same JSON text is written to both stores, so the two copies hold identical
                // content.
                String json = jSONObject.toString();
                SecureStore.writeToProperty(StringDecoder.decode(""), StringDecoder.decode(""), json);
                SecureStore.writeToPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""), json);
            } catch (Exception e) {
                // Any failure while building or writing the JSON is only logged, and the map is
                // still built and returned.
                LogWriter.logThrowable(e);
            }
        }
        // The merged identity values are used here rather than the raw live reads, so the map
        // matches what was just persisted.
        hashMap.put(StringDecoder.decode(""), apdid);
        hashMap.put(StringDecoder.decode(""), apdidToken);
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getDeviceId(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getSubscriberId(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getSimSerial(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getNetworkOperator(context));
        hashMap.put(StringDecoder.decode(""), clientKey);
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getWifiMac(context));
        hashMap.put(StringDecoder.decode(""), androidId);
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getCpuCount());
        // The deviceInfo instance is needed only here, for getCpuFrequency, the one instance
        // getter in this method; every other getter is static.
        hashMap.put(StringDecoder.decode(""), deviceInfo.getCpuFrequency());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getCpuName());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getTotalMemory());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getTotalStorage());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getSdCardSize());
        // A fixed empty value keeps this key present even though no data is collected for it.
        hashMap.put(StringDecoder.decode(""), "");
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getScreenSize(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getKernelVersion());
        hashMap.put(StringDecoder.decode(""), "");
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getNetworkType(context));
        // Sensor info is the only getter result passed through StringUtils2.normalize before
        // insertion.
        hashMap.put(StringDecoder.decode(""), StringUtils2.normalize(DeviceInfo.getSensorInfo(context)));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getPhoneType(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildBoard());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildBrand());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildDevice());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildDisplay());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildFingerprint());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildTags());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildManufacturer());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getSimState(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBatteryInfo(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getRingerMode(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildModel());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildProduct());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getAccessibilityInfo(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getInputMethod(context));
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildRelease());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getBuildSdk());
        hashMap.put(StringDecoder.decode(""), DeviceInfo.getUserAgent(context));
        return hashMap;
    }
}
