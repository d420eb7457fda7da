package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.storage.DeviceStore;

import support.mobile.security.sdk.core.util.TextHelper;
import support.text.decode.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public final class ParamBuilder {
    public static synchronized Map<String, String> buildBaseParams(Context context, Map<String, String> map) {
        Map<String, String> hashMap;
        synchronized (ParamBuilder.class) {
            hashMap = new HashMap();
            String appName = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String appVersion = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String userId = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String sessionId = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String channel = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String extra = TextHelper.getValue(map, StringDecoder.decode(""), "");
            String storedId = DeviceStore.getStoredId(context);
            String optional = TextHelper.getValue(map, StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), appName);
            hashMap.put(StringDecoder.decode(""), appVersion);
            hashMap.put(StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), storedId);
            hashMap.put(StringDecoder.decode(""), userId);
            hashMap.put(StringDecoder.decode(""), extra);
            hashMap.put(StringDecoder.decode(""), "");
            hashMap.put(StringDecoder.decode(""), sessionId);
            hashMap.put(StringDecoder.decode(""), channel);
            // Only included when the caller supplied it
            if (TextHelper.isNotBlank(optional)) {
                hashMap.put(StringDecoder.decode(""), optional);
            }
        }
        return hashMap;
    }
}
