/*
 * Holds a process-wide singleton that caches the identifier in memory, loading it from
 * UtdidStorage on the first request that finds a stored value. That first successful load also
 * starts a background StartupTokenCheckTask when a network is available. Later calls return the
 * cached value without touching storage. Both getters are synchronized on the instance, so the
 * cache is written and read under one lock.
 */
package com.umeng.ut.utdid;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.ut.core.AppContext;
import com.umeng.ut.ssl.StartupTokenCheckTask;
import com.umeng.ut.util.DebugLog;
import com.umeng.ut.core.util.NetworkChecker;

import stringguard.runtime.decoder.StringDecoder;

public class UtdidManager {
    private static final UtdidManager instance = new UtdidManager();
    private static long timeout = 3000L;
    private String utdid = "";

    private UtdidManager() {
    }

    public static UtdidManager getInstance() {
        return instance;
    }

    public static long getTimeout() {
        return timeout;
    }

    private void syncUtdid() {
        DebugLog.logTrace();
        // With no identifier there is nothing to check; getUtdid only calls this after setting
        // one.
        if (TextUtils.isEmpty(this.utdid)) {
            return;
        }
        try {
            Context context = AppContext.getInstance().getContext();
            if (!NetworkChecker.isAvailable(context)) {
                return;
            }
            StartupTokenCheckTask task = new StartupTokenCheckTask(context);
            // Runs on a new thread so the caller, still holding the getUtdid lock, is not blocked
            // by the check.
            new Thread(task).start();
        } catch (Throwable t) {
            DebugLog.logDebug("", t);
        }
    }

    public synchronized String getUtdid(Context context) {
        if (!TextUtils.isEmpty(this.utdid)) {
            return this.utdid;
        }
        try {
            String stored = UtdidStorage.getInstance(context).getValue();
            if (!TextUtils.isEmpty(stored)) {
                this.utdid = stored;
                syncUtdid();
                return this.utdid;
            }
            // An empty stored value is not cached, so the next call reads storage again.
            return StringDecoder.decode("");
        } catch (Throwable t) {
            DebugLog.logError(StringDecoder.decode(""), t);
            return StringDecoder.decode("");
        }
    }

    public synchronized String getCachedUtdid() {
        return this.utdid;
    }
}
