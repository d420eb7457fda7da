/*
 * Turns one throwable into a single JSON report and hands it to ReportHelper.reportEvent. The base
 * report comes from CrashReportBuilder, then an event part and a header part are copied over it.
 * Nothing is sent without an app context, a throwable and a base report.
 */
package cn.jiguang.crash2;

import android.content.Context;

import cn.jiguang.identity2.CrashEvent;
import cn.jiguang.internal.JConstants;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.startup.SdkBootstrap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the report of a captured error (header, event, exception and threads) and sends it. */
public class CrashCollector {
    private static final CrashCollector instance = new CrashCollector();

    public static CrashCollector getInstance() {
        return instance;
    }

    public void capture(Throwable throwable) {
        Context context = JConstants.getAppContext(null);
        if (context == null || throwable == null) {
            return;
        }
        JSONObject report = CrashReportBuilder.buildReportJson(context, throwable);
        if (report == null) {
            return;
        }
        // String.valueOf turns a null message into the text "null". The event is logged under the
        // throwable's class name with level ERROR and count 1.
        CrashEvent event = new CrashEvent(String.valueOf(throwable.getMessage()), throwable.getClass().getName(),
                SdkBootstrap.sdkVersionName, CrashEvent.Level.ERROR, 1);
        merge(report, CrashReportBuilder.buildEventJson(context, event));
        merge(report, CrashReportBuilder.buildHeaderJson(true));
        ReportHelper.reportEvent(context, report);
    }

    /**
     * Copies every key of part into target, overwriting same-named keys, so the header, merged
     * last, wins any clash. A JSONException stops the copy midway, and the keys already copied
     * stay.
     */
    private static void merge(JSONObject target, JSONObject part) {
        if (part == null) {
            return;
        }
        try {
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, part.get(key));
            }
        } catch (JSONException ignored) {
        }
    }
}
