/*
 * Builds one JSON event per fetch stage and hands it to ReportHelper. Sending is guarded by a
 * switch, and each event is tagged with a flag; both are kept in a private SharedPreferences file
 * that updateEnabled and updateFlag write.
 */
package cn.jiguang.remote;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.report3.ReportType;
import cn.jiguang.report4.ReportHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the stages of a module resource fetch (request, download, check) through the core's
 * report path, while the server keeps these reports enabled.
 */
public class ReportManager {
    private static final String PREFS = "cn.jiguang.remote.ReportManager";
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** State 0 = started, 1 = done, 2 = failed (with a message). */
    public void report(Context context, int moduleId, int version, ReportType stage, int state, String message) {
        // Reporting stays on until updateEnabled(false) has been stored, and a null context sends
        // nothing.
        if (context == null || !prefs(context).getBoolean("enabled", true)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("module", moduleId);
            json.put("version", version);
            // The stage is sent by its numeric code, not by its name.
            json.put("stage", stage.code);
            json.put("state", state);
            json.put("flag", prefs(context).getBoolean("flag", false));
            // When there is no message, the key is left out entirely rather than sent as null.
            if (message != null) {
                json.put("message", message);
            }
            // A JSON failure drops the event without logging.
            ReportHelper.reportEvent(context, json);
        } catch (JSONException ignored) {
        }
    }

    public void updateEnabled(Context context, boolean enabled) {
        // apply writes to disk in the background, but report calls made right afterwards already
        // see the new value through the same SharedPreferences instance.
        prefs(context).edit().putBoolean("enabled", enabled).apply();
    }

    public void updateFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean("flag", flag).apply();
    }
}
