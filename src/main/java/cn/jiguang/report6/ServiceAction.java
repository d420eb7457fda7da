package cn.jiguang.report6;

import android.content.Context;
import android.os.Bundle;

/**
 * A periodic report: {@link #run} collects the data when its collect interval has passed and
 * sends it when its report interval has passed, each throttled per key in the report prefs.
 */
public abstract class ServiceAction {

    /** The report's key; also where a subclass keeps the context. */
    public abstract String getKey(Context context);

    /** Whether the data is due to be collected again. */
    public boolean isAllowed(Context context, String key) {
        return PreferenceStore.isDueByStoredInterval(context, key);
    }

    /** Whether the collected data is due to be sent. */
    public boolean isSuppressed(Context context, String key) {
        return PreferenceStore.isExpiredByDuration(context, key);
    }

    /** Collects the data; the base records when. */
    public void clearAction(Context context, String key) {
        PreferenceStore.recordTimestamp(context, key);
    }

    /** Sends the data; the base records when. */
    public void removeAction(Context context, String key) {
        PreferenceStore.touchTimestamp(context, key);
    }

    /** Receives the extras that came with the trigger. */
    public void logBundle(String action, Bundle bundle) {
    }

    /** Whether this trigger should go on to collect and send. */
    public boolean shouldPersist() {
        return true;
    }

    /** The data this report would send, collected now. */
    public Object getExtra(Context context) {
        return null;
    }

    public void run(Context context, String action, Bundle bundle) {
        String key = getKey(context);
        logBundle(action, bundle);
        if (!shouldPersist()) {
            return;
        }
        if (isAllowed(context, key)) {
            clearAction(context, key);
        }
        if (isSuppressed(context, key)) {
            removeAction(context, key);
        }
    }
}
