/*
 * An eagerly built singleton holding a fixed list of four reporters. report hands one task to the
 * worker thread, which calls each reporter in array order with a null bundle. getDeviceInfo is
 * separate and synchronous: it flattens the object DeviceInfo.buildInfoJson gives for a type into
 * a string map.
 */
package cn.jiguang.dy;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.jiguang.deviceinfo.DeviceInfo;
import cn.jiguang.report.ActionReporter;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ServiceAction;
import cn.jiguang.report7.DeviceInfoReporter;
import cn.jiguang.report7.IntentInfoReporter;
import cn.jiguang.stat.EventReporter;

/**
 * Device info of one report type (command 64) as name -> value, and the periodic reporters
 * (command 65 at the start, 69 from the push API), each run through ServiceAction.run on the
 * worker thread. No reporter takes a type or an action: ActionReporter reports only from an
 * action bundle, which neither command carries.
 */
public class PeriodicReporter {

    private static final PeriodicReporter instance = new PeriodicReporter();

    private final ServiceAction[] reporters = {DeviceInfoReporter.getInstance(), IntentInfoReporter.getInstance(), new EventReporter(), new ActionReporter()};

    public static PeriodicReporter getInstance() {
        return instance;
    }

    public void report(final Context context, int type, String action) {
        SdkUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                for (ServiceAction reporter : reporters) {
                    // Nothing in this loop catches, so an exception escaping one reporter's run
                    // skips those after it.
                    reporter.run(context, null);
                }
            }
        });
    }

    public void report(Context context, int type) {
        // Delegates with an empty action, taking the same path as the three-argument form.
        report(context, type, "");
    }

    public static Map<String, String> getDeviceInfo(Context context, int type) {
        Map<String, String> map = new HashMap<>();
        try {
            String json = DeviceInfo.buildInfoJson(context, type);
            // Empty or null JSON leaves the map empty. A parse error is swallowed, and the map
            // keeps whatever keys were copied before it.
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString stores every value as text, so a number 5 becomes "5" and a nested
                    // object becomes its JSON text.
                    map.put(key, obj.optString(key));
                }
            }
        } catch (Throwable ignored) {
        }
        return map;
    }
}
