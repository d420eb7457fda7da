package com.taobao.accs.utl;

import org.json.JSONException;
import org.json.JSONObject;

public class p {

    /** Builds a JSON object from string pairs. */
    public static class a {
        private final JSONObject json = new JSONObject();

        public a a(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public JSONObject a() {
            return json;
        }
    }
}
