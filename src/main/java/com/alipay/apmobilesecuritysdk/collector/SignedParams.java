/*
 * Builds the application-identity part of the request: the package name, app info from AppInfo,
 * two fixed decoded constants and one value copied from the caller's map. That value is empty when
 * the key is absent. PayloadSigner merges this map last into its cache, so these entries override
 * any same-named keys from other sources.
 */
package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import support.mobile.security.sdk.core.collect.AppInfo;
import app.support.util.StringUtils2;
import support.text.decode.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public final class SignedParams {
    public static synchronized Map<String, String> buildParams(Context context, Map<String, String> map) {
        Map<String, String> hashMap;
        synchronized (SignedParams.class) {
            String inputValue = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            hashMap = new HashMap();
            // The package name is read directly from the context, so a null context fails here
            // with an exception.
            hashMap.put(StringDecoder.decode(""), context.getPackageName());
            String infoKey = StringDecoder.decode("");
            AppInfo.getInstance();
            hashMap.put(infoKey, AppInfo.getAppInfo(context));
            hashMap.put(StringDecoder.decode(""), StringDecoder.decode(""));
            hashMap.put(StringDecoder.decode(""), StringDecoder.decode(""));
            hashMap.put(StringDecoder.decode(""), inputValue);
        }
        return hashMap;
    }
}
