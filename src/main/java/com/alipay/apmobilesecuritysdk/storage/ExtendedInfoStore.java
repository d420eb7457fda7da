/*
 * Persists a five-field device record (imei, imsi, mac, utdid, umid) as one JSON string, writing
 * it to a preferences-backed and a property-backed copy through SecureStore. Saving and clearing
 * write both copies. The three loaders choose the property copy, the preferences copy, or the
 * preferences copy with a property fallback. Every public method is synchronized on the class. One
 * private helper parses the text, yielding null for blank or malformed input.
 */
package com.alipay.apmobilesecuritysdk.storage;

import android.content.Context;

import app.support.util.StringUtils2;
import securitycore.text.decoder.StringDecoder;

import com.alipay.apmobilesecuritysdk.f.SecureStore;
import com.alipay.apmobilesecuritysdk.log.LogWriter;

import org.json.JSONObject;

public final class ExtendedInfoStore {

    public static synchronized void reset() {

    }

    public static synchronized void clearStored(Context context) {
        SecureStore.writeToPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""), "");
        // Clearing stores an empty string; the loaders treat blank text as absent, so each of them
        // returns null afterwards.
        SecureStore.writeToProperty(StringDecoder.decode(""), StringDecoder.decode(""), "");
    }

    public static synchronized void saveExtendedInfo(Context context, ExtendedInfo extendedInfo) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(StringDecoder.decode(""), extendedInfo.imei);
            jsonObj.put(StringDecoder.decode(""), extendedInfo.imsi);
            jsonObj.put(StringDecoder.decode(""), extendedInfo.mac);
            jsonObj.put(StringDecoder.decode(""), extendedInfo.utdid);
            jsonObj.put(StringDecoder.decode(""), extendedInfo.umid);
            String jsonString = jsonObj.toString();
            SecureStore.writeToPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""), jsonString);
            SecureStore.writeToProperty(StringDecoder.decode(""), StringDecoder.decode(""), jsonString);
        } catch (Exception e) {
            LogWriter.logThrowable(e);
        }
    }

    /**
     * Reads only the property copy. Blank text returns null without parsing.
     */
    public static synchronized ExtendedInfo loadExtendedInfo() {

        String jsonString = SecureStore.readFromProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        if (StringUtils2.isBlank(jsonString)) {
            return null;
        } else {
            return parseExtendedInfo(jsonString);
        }

    }

    /**
     * The preferences copy wins when it is not blank. Otherwise the property copy is parsed, and
     * two blank copies give null.
     */
    public static synchronized ExtendedInfo loadExtendedInfoOrDefault(Context context) {

        String jsonString = SecureStore.readFromPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""));
        if (StringUtils2.isBlank(jsonString)) {
            jsonString = SecureStore.readFromProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        return parseExtendedInfo(jsonString);

    }

    /**
     * Reads only the preferences copy.
     */
    public static synchronized ExtendedInfo readExtendedInfo(Context context) {

        String jsonString = SecureStore.readFromPrefs(context, StringDecoder.decode(""), StringDecoder.decode(""));
        if (StringUtils2.isBlank(jsonString)) {
            return null;
        } else {
            return parseExtendedInfo(jsonString);
        }

    }

    private static ExtendedInfo parseExtendedInfo(String jsonString) {
        ExtendedInfo extendedInfo = null;
        try {
            if (!StringUtils2.isBlank(jsonString)) {
                JSONObject jsonObj = new JSONObject(jsonString);
                // The arguments follow the ExtendedInfo constructor order, which
                // MemoryCache.snapshot passes as imei, imsi, mac, utdid, umid. Each key here must
                // match the key saveExtendedInfo used for that field. A missing key yields ""
                // through optString.
                extendedInfo = new ExtendedInfo(jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")), jsonObj.optString(StringDecoder.decode("")));
            }
        } catch (Exception e) {
            LogWriter.logThrowable(e);
        }
        return extendedInfo;
    }

}
