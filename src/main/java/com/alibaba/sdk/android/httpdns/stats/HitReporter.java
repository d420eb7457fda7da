/*
 * Turns DNS lookup, cache and account facts into small string maps and hands each map to the
 * tracker as a custom hit. The sending runs on a worker thread from ExecutorProvider, so callers
 * don't wait on the tracker. One shared instance is built by getInstance(Context), which gets the
 * tracker manager and the tracker from the Application. Without an Application context both stay
 * null, and every report is dropped with a log line. Each report method works in the same order:
 * check the enabled flag, check the tracker, validate the arguments, build a fresh map, then
 * submit. setEnabled and setStatsEnabled switch reporting on and off until disable is called,
 * after which it stays off.
 */
package com.alibaba.sdk.android.httpdns.stats;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.utils.AlicloudTracker;
import com.alibaba.sdk.android.utils.AlicloudTrackerManager;
import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

import encoded.encoded.decoder.StringDecoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends custom hits to the Alicloud tracker on a background executor.
 */
public class HitReporter implements StatsSwitch {

    /**
     * Volatile so that the double-checked lock in getInstance(Context) never hands another thread
     * a half-built object.
     */
    private static volatile HitReporter instance = null;
    /**
     * Stays null when construction had no Application context or the manager lookup returned null.
     * Every report method checks it before queuing anything.
     */
    private AlicloudTracker tracker = null;
    /**
     * Kept apart from the tracker because registerCrashDefend talks to the manager directly.
     */
    private AlicloudTrackerManager trackerManager = null;
    /**
     * Read first by every report method; when false the call only logs and returns.
     */
    private boolean enabled = true;
    // Once set, reporting stays off and setEnabled has no effect.
    private boolean disabled = false;
    /**
     * Supplies the executor service that runs every sendCustomHit call, so the tracker is never
     * called on the reporting thread.
     */
    private ExecutorProvider executor = new ExecutorProvider();

    /**
     * Accepts only an application context that is an Application instance. Any other context, or
     * null, leaves both tracker fields null for the life of the singleton.
     */
    private HitReporter(Context context) {
        if (context != null && (context.getApplicationContext() instanceof Application)) {
            this.trackerManager = AlicloudTrackerManager.getInstance((Application) context.getApplicationContext());
            if (trackerManager != null) {
                // The tracker is requested only after a non-null manager is returned.
                this.tracker = trackerManager.getTracker(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }

    }

    /**
     * Returns the shared instance without creating one, so it is null until getInstance(Context)
     * has run at least once.
     */
    public static HitReporter getInstance() {
        return instance;
    }

    /**
     * Creates the instance once under the class lock, which setEnabled and disable also use. Only
     * the context from the first call matters: later contexts are ignored, even when the first one
     * was null and left the tracker unset.
     */
    public static HitReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (HitReporter.class) {
                if (instance == null) {
                    instance = new HitReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reports a hostname with three flags, each of which must be exactly 0 or 1. For example,
     * isMamc = 2 is rejected with a log line. Valid flags are sent as the strings "0" or "1".
     */
    public void trackFlags(final String hostname, final int isMamc, final int deviceMatch, final int lastVersion) {
        // The disabled case is handled first; the tracker is only looked at while reporting is on.
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(hostname) || (isMamc != 0 && isMamc != 1) || (deviceMatch != 0 && deviceMatch != 1) ||
                (lastVersion != 0 && lastVersion != 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // A new map is built on each call and captured by the runnable, so queued hits never share
        // state.
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), hostname);
        params.put(StringDecoder.decode(""), String.valueOf(isMamc));
        params.put(StringDecoder.decode(""), String.valueOf(deviceMatch));
        params.put(StringDecoder.decode(""), String.valueOf(lastVersion));

        // Returns as soon as the task is queued and the hit is sent later. An exception thrown by
        // submit itself reaches the caller, because this method has no outer try.
        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // The catch keeps a failing tracker call from escaping into the executor thread;
                // the error is only printed.
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports a local lookup time for a hostname. The time must be greater than zero, and
     * deviceMatch must be 0 or 1.
     */
    public void trackDuration(final String hostname, final long localLookupTimeInMillis, final int deviceMatch) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(hostname) || localLookupTimeInMillis <= 0 || (deviceMatch != 0 && deviceMatch != 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        final long cappedLookupTime;
        // Times are capped at 30000 ms. For example, 45000 is sent as 30000, while 1200 is sent
        // unchanged.
        if (localLookupTimeInMillis > 30000) {
            cappedLookupTime = 30000;
        }
        else {
            cappedLookupTime = localLookupTimeInMillis;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), hostname);
        params.put(StringDecoder.decode(""), String.valueOf(cappedLookupTime));
        params.put(StringDecoder.decode(""), String.valueOf(deviceMatch));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every one of the three strings must be non-empty, or nothing is queued.
     */
    public void trackStrings(final String accountId, final String accessKeyId, final String accessKeySecret) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), accountId);
        params.put(StringDecoder.decode(""), accessKeyId);

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Needs three non-empty strings and a cacheStatus of exactly 0 or 1; any other status, such as
     * 2, is rejected.
     */
    public void trackStringsWithFlag(final String sdnsGlobal,
                                    final String sdnsParams,
                                    final String cacheKey,
                                    final int cacheStatus) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(sdnsGlobal) || TextUtils.isEmpty(sdnsParams)|| TextUtils.isEmpty(cacheKey) ||
                (cacheStatus != 0 && cacheStatus != 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), sdnsGlobal);
        params.put(StringDecoder.decode(""), sdnsParams);
        params.put(StringDecoder.decode(""), cacheKey);
        params.put(StringDecoder.decode(""), String.valueOf(cacheStatus));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same checks as trackStringsWithFlag, plus duration, which is also limited to 0 or 1 rather
     * than treated as a time.
     */
    public void trackStringsWithFlags(final String sdnsGlobal,
                                     final String sdnsParams,
                                     final String cacheKey,
                                     final int cacheStatus,
                                     final int duration) {
        // The whole body is wrapped, so an exception from validation, from building the map or
        // from submit is printed instead of reaching the caller.
        try {
            if (enabled) {
                if (tracker == null) {
                    Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
            } else {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            if (TextUtils.isEmpty(sdnsGlobal) || TextUtils.isEmpty(sdnsParams) || TextUtils.isEmpty(cacheKey) ||
                    (cacheStatus != 0 && cacheStatus != 1) || (duration != 0 && duration != 1)) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            final Map<String, String> params = new HashMap<String, String>();
            params.put(StringDecoder.decode(""), sdnsGlobal);
            params.put(StringDecoder.decode(""), sdnsParams);
            params.put(StringDecoder.decode(""), cacheKey);
            params.put(StringDecoder.decode(""), String.valueOf(cacheStatus));
            params.put(StringDecoder.decode(""), String.valueOf(duration));

            executor.getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracker.sendCustomHit(StringDecoder.decode(""), params);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a lookup outcome. status, message and cacheIP must be non-empty, and isMamc must be
     * positive, not limited to 0 or 1 as in trackFlags.
     */
    public void trackTimings(String status, String message, String cacheIP, long timeCost, long concurrentTimes, int isMamc) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(status) || TextUtils.isEmpty(cacheIP)|| TextUtils.isEmpty(message)
                || isMamc <= 0) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        long newTimeCost = 0;
        // Both times are capped only from above, at 5000. For example, 7200 becomes 5000 and 300
        // stays 300; values at or below 5000, negative ones included, pass through unchanged.
        if (timeCost > 5000) {
            newTimeCost = 5000;
        }
        else {
            newTimeCost = timeCost;
        }

        long newConcurrentTimesCost = 0;
        if (concurrentTimes > 5000) {
            newConcurrentTimesCost = 5000;
        }
        else {
            newConcurrentTimesCost = concurrentTimes;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), status);
        params.put(StringDecoder.decode(""), message);
        params.put(StringDecoder.decode(""), cacheIP);
        params.put(StringDecoder.decode(""), String.valueOf(newTimeCost));
        params.put(StringDecoder.decode(""), String.valueOf(newConcurrentTimesCost));
        params.put(StringDecoder.decode(""), String.valueOf(isMamc));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards the callback to the tracker manager with fixed arguments and returns the manager's
     * answer. It returns false when there is no manager or when registration throws.
     */
    public boolean registerCrashDefend(SDKMessageCallback callback) {
        try {
            if (this.trackerManager != null) {

                return this.trackerManager.registerCrashDefend(StringDecoder.decode(""), StringDecoder.decode(""), 2, 7, callback);
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies the same validation as trackFlags to a hostname and three 0/1 flags, then queues one
     * hit built from them.
     */
    public void logFlags(String hostname, int isMamc, int deviceMatch, int lastVersion) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(hostname) || (isMamc != 0 && isMamc != 1) || (deviceMatch != 0 && deviceMatch != 1) ||
                (lastVersion != 0 && lastVersion != 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), hostname);
        params.put(StringDecoder.decode(""), String.valueOf(isMamc));
        params.put(StringDecoder.decode(""), String.valueOf(deviceMatch));
        params.put(StringDecoder.decode(""), String.valueOf(lastVersion));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Applies the same rules as trackDuration: the time must be positive, deviceMatch must be 0 or
     * 1, and times above 30000 ms are sent as 30000.
     */
    public void logDuration(String hostname, long localLookupTimeInMillis, int deviceMatch) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(hostname) || localLookupTimeInMillis <= 0 || (deviceMatch != 0 && deviceMatch != 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        final long cappedLookupTime;
        if (localLookupTimeInMillis > 30000) {
            cappedLookupTime = 30000;
        }
        else {
            cappedLookupTime = localLookupTimeInMillis;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), hostname);
        params.put(StringDecoder.decode(""), String.valueOf(cappedLookupTime));
        params.put(StringDecoder.decode(""), String.valueOf(deviceMatch));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Applies the same non-empty checks as trackStrings to all three arguments before queuing a
     * hit.
     */
    public void logStrings(String accountId, String accessKeyId, String accessKeySecret) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), accountId);
        params.put(StringDecoder.decode(""), accessKeyId);

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends one 0/1 value. Any other value, such as -1, is logged and dropped.
     */
    public void trackFlag(final int isolateCache) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (!(isolateCache == 0 || isolateCache == 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), String.valueOf(isolateCache));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same checks and single-entry map as trackFlag.
     */
    public void logFlag(final int isolateCache) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (!(isolateCache == 0 || isolateCache == 1)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), String.valueOf(isolateCache));

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as trackFlag, but wrapped in a try so that a failure in submit or validation is printed
     * instead of thrown to the caller.
     */
    public void trackFlagSafe(final int isolateCache) {
        try {
            if (enabled) {
                if (tracker == null) {
                    Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
            } else {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }

            if (!(isolateCache == 0 || isolateCache == 1)) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put(StringDecoder.decode(""), String.valueOf(isolateCache));

            executor.getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracker.sendCustomHit(StringDecoder.decode(""), params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the class lock so it cannot interleave with disable. Once disable has run, the call
     * does nothing: disable() followed by setEnabled(true) leaves reporting off.
     */
    public void setEnabled(boolean enabled) {
        synchronized (HitReporter.class) {
            if (!disabled) {
                this.enabled = enabled;
            }
        }
    }

    /**
     * Entry point from StatsSwitch; it delegates so that the disable latch applies here as well.
     */
    @Override
    public void setStatsEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Sets the latch and clears enabled together under the lock, so a concurrent setEnabled(true)
     * cannot turn reporting back on after this returns.
     */
    public void disable() {
        synchronized (HitReporter.class) {
            this.disabled = true;
            this.enabled = false;
        }
    }

    /**
     * Sends a single event id, which must be non-empty.
     */
    public void trackEvent(String eventId) {
        if (enabled) {
            if (tracker == null) {
                Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (TextUtils.isEmpty(eventId)) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put(StringDecoder.decode(""), eventId);

        executor.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.sendCustomHit(StringDecoder.decode(""), params);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the enabled flag before the tracker, the reverse of the nesting used elsewhere, and
     * passes null as the parameter map.
     */
    public void sendPing() {
        if (!enabled) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        if (tracker != null) {
            executor.getExecutorService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracker.sendCustomHit(StringDecoder.decode(""), null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    /**
     * Not gated by the enabled flag. It runs on the caller's thread and sets a global property on
     * the tracker. Without a tracker it only logs.
     */
    public void setAccountId(String accountId) {
        if (tracker != null) {
            tracker.setGlobalProperty(StringDecoder.decode(""), accountId);
        } else {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }
}
