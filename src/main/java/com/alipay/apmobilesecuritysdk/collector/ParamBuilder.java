/*
 * Copies caller-supplied settings out of the input map into a new parameter map under the keys the
 * payload uses. It adds a value read through DeviceStore and two fixed empty entries. Missing
 * input keys become empty strings through getOrDefault, so every standard key is always present,
 * and only the optional value is left out when blank.
 */
package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.storage.DeviceStore;

import app.support.util.StringUtils2;
import support.text.decode.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public final class ParamBuilder {
    /**
     * Holds the class lock for the whole build and returns a new map each time.
     */
    public static synchronized Map<String, String> buildBaseParams(Context context, Map<String, String> map) {
        Map<String, String> hashMap;
        synchronized (ParamBuilder.class) {
            hashMap = new HashMap();
            String appName = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String appVersion = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String userId = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String sessionId = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String channel = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String extra = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            // Taken from storage for this context, not from the caller's map.
            String storedId = DeviceStore.getDefaultValue(context);
            String optional = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), appName);
            hashMap.put(StringDecoder.decode(""), appVersion);
            // This fixed empty entry, like the one further down, keeps its key in the output even
            // though nothing fills it.
            hashMap.put(StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), storedId);
            hashMap.put(StringDecoder.decode(""), userId);
            hashMap.put(StringDecoder.decode(""), extra);
            hashMap.put(StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), sessionId);
            hashMap.put(StringDecoder.decode(""), channel);
            // Only included when the caller supplied it
            if (StringUtils2.isNotBlank(optional)) {
                hashMap.put(StringDecoder.decode(""), optional);
            }
        }
        return hashMap;
    }
}
