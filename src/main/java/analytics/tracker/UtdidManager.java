/*
 * Holds the application context shared by the tracker code and reads the device id from two id
 * libraries in turn. Call init first: before it, getUtdid returns "" and hasKnownFiles returns
 * false.
 */
package analytics.tracker;

import android.content.Context;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.ta.utdid2.device.UtdidStore;

/**
 * The SDKs' context holder and device id (utdid), as given by the device-id stacks.
 */
public final class UtdidManager {
    private static final UtdidManager instance = new UtdidManager();
    private Context context;

    public static UtdidManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (context != null) {
            // Only the application context is kept, so a passed activity is not held. A null
            // argument leaves any earlier context in place.
            this.context = context.getApplicationContext();
        }
    }

    public Context getContext() {
        return context;
    }

    /** The id of the first stack, else the one of the second (com.umeng.ut), else "". */
    public String getUtdid() {
        if (context == null) {
            return "";
        }
        String id = UTDevice.getUtdid(context);
        if (TextUtils.isEmpty(id)) {
            id = com.umeng.ut.utdid.UtdidManager.getInstance().getUtdid(context);
        }
        // Never returns null, so callers can compare or concatenate the result directly.
        return id == null ? "" : id;
    }

    /** Whether an id stored by an earlier run is found (settings, file or prefs). */
    public static boolean hasKnownFiles() {
        Context ctx = instance.context;
        return ctx != null && UtdidStore.getInstance(ctx).readUtdid() != null;
    }
}
