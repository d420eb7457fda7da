/*
 * Assembles a cached map of request parameters and computes a hex digest over a fixed subset of
 * them. fillCache builds the cache once, in a sorted TreeMap, from four collectors; getParams then
 * merges the basic extra info on every call. getSignature reads through getParams, picks the
 * entries named in signKeys, joins them in key order and digests the result. clearCache drops the
 * cache so the next call rebuilds it from fresh inputs.
 */
package com.alipay.apmobilesecuritysdk.collector;

import android.content.Context;

import securitycore.module.common.support.util.text.crypto.DigestHelper;
import support.text.decode.StringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PayloadSigner {
    /**
     * Null until the first getParams call. getParams returns this same object, so entries a caller
     * adds to the returned map are seen by later signatures.
     */
    private static Map<String, String> cache = null;
    /**
     * Only cache entries whose key appears in this list are signed; a listed key absent from the
     * cache is skipped, not signed as empty.
     */
    private static final String[] signKeys = new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
            StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};

    // Joins the entries in sorted key order into a single string
    private static String joinParams(Map<String, String> map) {
        StringBuffer stringBuffer = new StringBuffer();
        // Sorting makes the output independent of map iteration order; for example {b=2, a=1} is
        // written as a, its separator and 1, then the entry separator, b, its separator and 2.
        List arrayList = new ArrayList(map.keySet());
        Collections.sort(arrayList);
        for (int i = 0; i < arrayList.size(); i++) {
            String key = (String) arrayList.get(i);
            String value = map.get(key);
            // A null value is written as empty text, so its key still appears in the joined
            // string.
            if (value == null) {
                value = "";
            }
            String separator = "";
            // No separator goes before the first entry, so the string starts with the first key.
            if (i != 0) {
                separator = StringDecoder.decode("");
            }
            stringBuffer.append(new StringBuilder().append(new StringBuilder().append(new StringBuilder().append(separator).append(key).toString()).append(StringDecoder.decode("")).toString()).append(value).toString());
        }
        return stringBuffer.toString();
    }

    /**
     * The input map is only read while the cache is empty; once it is built, maps passed later are
     * ignored until clearCache runs.
     */
    public static synchronized Map<String, String> getParams(Context context, Map<String, String> map) {
        Map<String, String> map2;
        synchronized (PayloadSigner.class) {
            if (cache == null) {
                fillCache(context, map);
            }
            // Runs on every call, even right after a build, so these entries are refreshed each
            // time while all the others stay as first collected.
            cache.putAll(ExtraInfoCollector.collectBasic());
            map2 = cache;
        }
        return map2;
    }

    public static synchronized void clearCache() {
        synchronized (PayloadSigner.class) {
            cache = null;
        }
    }

    public static synchronized String getSignature(Context context, Map<String, String> map) {
        String signature;
        synchronized (PayloadSigner.class) {
            // Called to make sure the cache exists; its return value is the cache itself, read
            // directly below.
            getParams(context, map);
            Map treeMap = new TreeMap();
            for (String key : signKeys) {
                if (cache.containsKey(key)) {
                    treeMap.put(key, cache.get(key));
                }
            }
            // The digest input is the selected entries joined in natural String key order.
            signature = DigestHelper.digestHex(joinParams(treeMap));
        }
        return signature;
    }

    private static synchronized void fillCache(Context context, Map<String, String> map) {
        synchronized (PayloadSigner.class) {
            // The order of the putAll calls below decides which source wins when two share a key:
            // SignedParams, applied last, takes precedence, and ParamBuilder, applied first,
            // yields to all the others.
            cache = new TreeMap();
            cache.putAll(ParamBuilder.buildBaseParams(context, map));
            cache.putAll(ExtraInfoCollector.collectDetails(context));
            cache.putAll(DeviceInfoCollector.collectDeviceInfo(context));
            cache.putAll(SignedParams.buildParams(context, map));
        }
    }
}
