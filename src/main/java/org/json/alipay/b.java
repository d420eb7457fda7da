package org.json.alipay;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object for json.convert: nested objects and arrays come back as {@link b} and {@link JSONArrayWrapper}.
 * Text that is no JSON object throws {@link IllegalArgumentException}.
 */
public class b {
    final JSONObject object;

    b(JSONObject object) {
        this.object = object;
    }

    public b(String json) {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public b(Map map) {
        object = new JSONObject();
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            try {
                object.put(String.valueOf(entry.getKey()), JSONArrayWrapper.toJson(entry.getValue()));
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    }

    public Iterator<String> a() {
        return object.keys();
    }

    public Object a(String key) {
        return JSONArrayWrapper.wrap(object.opt(key));
    }

    public boolean b(String key) {
        return object.has(key);
    }

    // the value as a quoted JSON string
    public static String c(String value) {
        return JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
