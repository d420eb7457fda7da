package analytics.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

/**
 * Holds the application context of the SDK and the install's device id (utdid), kept in the app's prefs.
 */
public final class UtdidManager {
    private static final UtdidManager instance = new UtdidManager();
    private static final String PREFS = UtdidManager.class.getName();
    private Context context;
    private String utdid;

    public static UtdidManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public Context getContext() {
        return context;
    }

    public synchronized String getUtdid() {
        if (utdid == null && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
            utdid = prefs.getString("utdid", null);
            if (utdid == null) {
                utdid = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                prefs.edit().putString("utdid", utdid).commit();
            }
        }
        return utdid;
    }

    // true when the id was already stored by an earlier run
    public static boolean hasKnownFiles() {
        Context ctx = instance.context;
        return ctx != null && new File(ctx.getApplicationInfo().dataDir, "shared_prefs/" + PREFS + ".xml").exists();
    }
}
