/*
 * Chains string puts into one JSONObject.
 */
package com.taobao.accs.utl;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {

    /** Builds a JSON object from string pairs. */
    public static class JsonBuilder {
        private final JSONObject json = new JSONObject();

        public JsonBuilder put(String key, String value) {
            try {
                // A null key throws JSONException, which is dropped; a null value removes the key.
                json.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        /**
         * Returns the live object, so later puts still change it.
         */
        public JSONObject build() {
            return json;
        }
    }
}
