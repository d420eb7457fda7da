package cn.jiguang.dy;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.jiguang.deviceinfo.DeviceInfo;

/**
 * Device info of one report type (command 64) as name -> value.
 */
public class b {

    public static Map<String, String> b(Context context, int type) {
        Map<String, String> map = new HashMap<>();
        try {
            String json = DeviceInfo.buildInfoJson(context, type);
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, obj.optString(key));
                }
            }
        } catch (Throwable ignored) {
        }
        return map;
    }
}
