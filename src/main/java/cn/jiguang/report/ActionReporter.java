/*
 * Decides whether an action's count and major/minor values changed since they were last stored,
 * and sends a JSON report built from them. getKey stores the context and logBundle stores the
 * bundle. shouldPersist then reads the key, major, minor and count from the bundle into fields,
 * compares them with stored preferences, and saves the new values when they differ. removeAction
 * builds and sends the report from those same fields, so it depends on shouldPersist having run
 * first.
 */
package cn.jiguang.report;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.PreferenceStore;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ServiceAction;

import stringcodec.runtime.decoder.StringDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReporter extends ServiceAction {
    private Bundle bundle;
    private Context context;
    private String key = "";
    private int lastCount = 0;
    private int lastMajor = 0;
    private int lastMinor = 0;

    /**
     * The payload maps the action to an array that starts with major and minor. For three
     * recognized actions, a version or status value and the last count are appended; any other
     * action keeps only the two numbers. Returns null on JSONException, which removeAction checks.
     */
    private JSONObject buildReport(String action, int major, int minor) {
        try {
            JSONObject report = new JSONObject();
            JSONArray values = new JSONArray();
            JSONObject payload = new JSONObject();
            values.put(major);
            values.put(minor);
            if (StringDecoder.decode("").equals(action)) {
                values.put(SdkUtils.getSdkVersionInt());
                values.put(this.lastCount);
            } else if (StringDecoder.decode("").equals(action)) {
                values.put(SdkUtils.getServerStatus());
                values.put(this.lastCount);
            } else if (StringDecoder.decode("").equals(action)) {
                values.put(SdkUtils.getConnectStatus());
                values.put(this.lastCount);
            }
            payload.put(action, values);
            report.put(StringDecoder.decode(""), StringDecoder.decode(""));
            report.put(StringDecoder.decode(""), SdkUtils.getInstallTime(this.context));
            report.put(StringDecoder.decode(""), payload);
            return report;
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return null;
        }
    }

    // Reports only when the stored count or the stored "major/minor" value differs from the new one.
    private static boolean shouldReport(Context context, String action, int major, int minor, int count) {
        // An empty action or a negative number is never reported, so shouldPersist saves nothing
        // for it.
        if (TextUtils.isEmpty(action) || major < 0 || minor < 0) {
            return false;
        }
        int savedCount = PreferenceStore.getIntSetting(context, action);
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + savedCount + StringDecoder.decode("") + count + StringDecoder.decode("") + action);
        // Example: stored count 3 and new count 3 give true only if the stored version string
        // differs from the one built from the new major and minor; a new count of 4 gives true
        // without checking the string.
        return savedCount == count ? !PreferenceStore.getStringByName(context, action).equals(major + StringDecoder.decode("") + minor) : true;
    }

    @Override
    public void clearAction(Context context, String action) {
    }

    @Override
    public String getKey(Context context) {
        // Captures the context that shouldPersist later passes to the preference store, so this
        // must run before shouldPersist.
        this.context = context;
        return StringDecoder.decode("");
    }

    @Override
    public void logBundle(String action, Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void removeAction(Context context, String action) {
        // Uses the values loaded by the last shouldPersist; before any such call the key is empty
        // and the numbers are zero.
        JSONObject report = buildReport(this.key, this.lastMajor, this.lastMinor);
        if (report == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            SdkUtils.reportEventWithObject(context, (Object) report);
        }
    }

    @Override
    public boolean shouldPersist() {
        // Without a bundle from logBundle, nothing is read or saved and false is returned.
        if (this.bundle == null) {
            return false;
        }
        this.key = this.bundle.getString(StringDecoder.decode(""));
        this.lastMajor = this.bundle.getInt(StringDecoder.decode(""), 0);
        this.lastMinor = this.bundle.getInt(StringDecoder.decode(""), 0);
        this.lastCount = this.bundle.getInt(StringDecoder.decode(""), 0);
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + this.key + StringDecoder.decode("") + this.lastMajor + StringDecoder.decode("") + this.lastMinor + StringDecoder.decode("") + this.lastCount);
        boolean shouldReport = shouldReport(this.context, this.key, this.lastMajor, this.lastMinor, this.lastCount);
        if (!shouldReport) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + this.key + StringDecoder.decode(""));
        } else {
            String version = this.lastMajor + StringDecoder.decode("") + this.lastMinor;
            // Count and version are saved together, so a later call with identical values is
            // skipped.
            PreferenceStore.saveIntByName(this.context, this.key, this.lastCount);
            PreferenceStore.saveStringByName(this.context, this.key, version);
        }
        return shouldReport;
    }
}
