/*
 * Template for a keyed periodic task. run asks the subclass for its key and passes the bundle to
 * logBundle. Unless shouldPersist returns false, it then checks the two PreferenceStore timers in
 * turn, calling the collect step and then the report step when each is due. A subclass override of
 * clearAction or removeAction that skips super leaves the stored time unchanged, so that step
 * stays due.
 */
package cn.jiguang.report6;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the periodic reporters (report7, report, stat): run() collects when the collect
 * interval for the reporter's key has passed and reports when its report interval has; each
 * hook keeps its time in report6/PreferenceStore.
 */
public abstract class ServiceAction {

    public abstract String getKey(Context context);

    public void run(Context context, Bundle bundle) {
        String key = getKey(context);
        logBundle(key, bundle);
        if (!shouldPersist()) {
            return;
        }
        if (isAllowed(context, key)) {
            clearAction(context, key);
        }
        // Checked after the collect step, so one run can both collect and report.
        if (isSuppressed(context, key)) {
            removeAction(context, key);
        }
    }

    /** Whether it is time to collect again. */
    public boolean isAllowed(Context context, String key) {
        return PreferenceStore.isRefreshDue(context, key);
    }

    /** Collects; the base records the time. */
    public void clearAction(Context context, String key) {
        PreferenceStore.recordTimestamp(context, key);
    }

    /** Whether it is time to report again. */
    public boolean isSuppressed(Context context, String key) {
        return PreferenceStore.isExpiredByDuration(context, key);
    }

    /** Reports; the base records the time. */
    public void removeAction(Context context, String key) {
        PreferenceStore.touchTimestamp(context, key);
    }

    public void logBundle(String key, Bundle bundle) {
    }

    /**
     * Returning false makes run stop right after logBundle.
     */
    public boolean shouldPersist() {
        return true;
    }

    public Object getExtra(Context context) {
        return null;
    }
}
