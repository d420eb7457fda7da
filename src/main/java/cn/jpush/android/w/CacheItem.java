/*
 * Holds a key, a value and a timestamp, and converts them to and from a JSONObject under three
 * field names from StringDecoder, so fromJson reads what toJson writes as long as both use the
 * same names.
 */
package cn.jpush.android.w;

import cn.jpush.android.helper.Logger;

import strings.strings.decoder.StringDecoder;

import org.json.JSONObject;

public class CacheItem {
      public String key;
      public String value;
      public long timestamp;

      public static CacheItem create(String str, String str2, long j) {
            CacheItem cacheItem = new CacheItem();
            cacheItem.key = str;
            cacheItem.value = str2;
            cacheItem.timestamp = j;
            return cacheItem;
      }

      /**
       * Returns null for null input, and missing fields come back as empty strings and a timestamp
       * of 0, because optString and optLong return defaults rather than throw.
       */
      public static CacheItem fromJson(JSONObject jSONObject) {
            if (jSONObject != null) {
                  CacheItem cacheItem = new CacheItem();
                  cacheItem.key = jSONObject.optString(StringDecoder.decode(""));
                  cacheItem.value = jSONObject.optString(StringDecoder.decode(""));
                  cacheItem.timestamp = jSONObject.optLong(StringDecoder.decode(""));
                  return cacheItem;
            }
            return null;
      }

      public JSONObject toJson() {
            JSONObject jSONObject = null;
            // Any failure while putting is logged and gives null rather than a partly filled
            // object.
            try {
                  jSONObject = new JSONObject();
                  jSONObject.put(StringDecoder.decode(""), this.key);
                  jSONObject.put(StringDecoder.decode(""), this.value);
                  jSONObject.put(StringDecoder.decode(""), this.timestamp);
                  return jSONObject;
            } catch (Throwable th) {
                  Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
                  return null;
            }
      }
}
