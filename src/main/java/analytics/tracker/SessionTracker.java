/*
 * Lazily builds one SessionTracker from the context held by UtdidManager, so UtdidManager.init
 * must run before the first getInstance. The context is captured at that moment and never
 * refreshed.
 */
package analytics.tracker;

import android.content.Context;

import app.logging.DeviceReport;

/**
 * The running SDK session: its event log ({@link DeviceReport}) and the host app's name and version.
 */
public final class SessionTracker {
    private static SessionTracker instance;

    public final DeviceReport config;
    private final Context context;

    private SessionTracker(Context context) {
        this.context = context;
        this.config = new DeviceReport(context, false);
    }

    public static synchronized SessionTracker getInstance() {
        if (instance == null) {
            // If UtdidManager has no context yet, the tracker keeps null for good. getPackageName
            // then returns "", and getAppVersion returns "" because its failure is caught.
            instance = new SessionTracker(UtdidManager.getInstance().getContext());
        }
        return instance;
    }

    public String getPackageName() {
        return context == null ? "" : context.getPackageName();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }
}
