/*
 * Runs a repeating location check on its own handler thread and compares each fix with the entries
 * held in PendingCache. onDisabled starts the cycle: it creates the handler once and posts an
 * immediate check. Each check schedules the next one, then either reuses a recent last-known fix
 * or requests updates from one provider, guarded by the requesting flag and a timeout message.
 * Every fix goes to handleLocation, which drops expired entries, derives a distance-based status
 * per entry, broadcasts the changes that pass isTriggerable and writes the status back. onEnabled
 * cancels queued checks and clears running.
 */
package cn.jpush.android.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.lbs.Broadcaster;
import cn.jpush.android.lbs.LocationHelper;
import cn.jpush.android.lbs.PendingCache;
import cn.jpush.android.util.IoUtils;

import f07f15.f07f15.ff0157.f07f15_2;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically locates the device and checks the cached location entries against the position.
 */
public class LocationTracker extends LocationReporter {

    /**
     * Default check period of 15 minutes (900,000 ms). The constructor replaces it with the cached
     * value when one is stored.
     */
    private long interval = 1000 * 60 * 15;
    /**
     * Holds the stored interval, or -1 when none is stored. Only -1 lets handleLocation adapt the
     * period.
     */
    private long configInterval;
    /**
     * 30 s. A last-known fix older than this causes a fresh request, and the same value is the
     * wait before MSG_TIMEOUT fires.
     */
    private long timeoutMs = 1000 * 30;

    /**
     * Set by onDisabled and cleared by onEnabled. While it is false, onLocationUpdate and
     * onLocationReplace post nothing.
     */
    private boolean running = false;

    /**
     * Stays null until initHandler runs, and also stays null if thread setup throws. Every use is
     * null-checked, so scheduling becomes a no-op.
     */
    private Handler handler;

    /**
     * Chosen in requestLocation. The MSG_TIMEOUT branch compares it to decide whether to retry
     * with another provider.
     */
    private String provider;

    private static final int MSG_CHECK = 1000;
    private static final int MSG_TIMEOUT = 1001;
    private static final int MSG_UPDATE = 1002;

    private LocationManager locationManager;

    @SuppressLint("MissingPermission")
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            requesting.set(false);
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * True while updates are requested. It stops checkAndLocate from starting a second request. It
     * is cleared by a fix or by a timeout that does not retry.
     */
    private final AtomicBoolean requesting = new AtomicBoolean();

    public LocationTracker(Context context) {
        super(context);
        this.locationManager = (LocationManager) context.getSystemService(f07f15_2.ff0157(""));
        // The same key is read twice with different defaults: interval falls back to 15 minutes,
        // while configInterval falls back to -1 to mark that nothing is stored.
        interval = CacheUtils.getLocationCheckInterval(context, interval);
        configInterval = CacheUtils.getLocationCheckInterval(context, -1);
    }

    /**
     * Cancels any queued MSG_CHECK so that only one check is pending. For example, after = 0 runs
     * the check on the next loop turn.
     */
    private void scheduleNextLocate(long after) {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + after + f07f15_2.ff0157(""));

        if (handler == null) {
            return;
        }

        if (handler.hasMessages(MSG_CHECK)) {
            handler.removeMessages(MSG_CHECK);
        }

        handler.sendEmptyMessageDelayed(MSG_CHECK, after);
    }

    private void initHandler() {
        try {
            // A RuntimeException escaping the looper is logged here instead of reaching the
            // thread's uncaught handler. The loop ends with it.
            HandlerThread thread = new HandlerThread(f07f15_2.ff0157("")) {
                @Override
                public void run() {
                    try {
                        super.run();
                    } catch (RuntimeException e) {
                        Logger.e(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e + f07f15_2.ff0157("") + Thread.currentThread().getName() + f07f15_2.ff0157("") + Thread.currentThread().getId());
                    }
                }
            };

            thread.start();

            // getLooper blocks until the started thread has prepared its looper, so the handler
            // always has a live looper.
            handler = new Handler(thread.getLooper()) {
                @SuppressLint("MissingPermission")
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case MSG_CHECK:
                            // The next check is scheduled before this one runs, so the cycle
                            // continues even when checkAndLocate returns early.
                            Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + Thread.currentThread().getId());
                            scheduleNextLocate(interval);
                            // falls through to run the check right away
                        case MSG_UPDATE:
                            checkAndLocate();
                            break;
                        // Timeout path: updates are removed first. When the provider matches the
                        // compared name, one retry starts with another provider and half the wait
                        // (15 s by default) and returns with requesting still true. Every other
                        // path clears requesting.
                        case MSG_TIMEOUT:
                            stopLocationUpdates();
                            try {
                                if (provider != null && provider.equals(f07f15_2.ff0157(""))) {
                                    Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                    provider = f07f15_2.ff0157("");
                                    if (locationManager.isProviderEnabled(provider)) {
                                        locationManager.requestLocationUpdates(provider, 2000, 0, listener);
                                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMs / 2);
                                        return;
                                    } else {
                                        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                    }
                                } else {
                                    Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                                }
                            } catch (Throwable throwable) {
                                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable);
                            }
                            requesting.set(false);
                    }
                }
            };
        } catch (Throwable e) {
            Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e);
        }
    }

    /**
     * The pending timeout is cancelled before the null check, so even a null fix ends the wait.
     */
    private void handleLocation(Location location) {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + location);

        if (handler != null && handler.hasMessages(MSG_TIMEOUT)) {
            handler.removeMessages(MSG_TIMEOUT);
        }

        if (location == null) {
            return;
        }

        // With an empty cache the method returns before the interval adaptation below.
        if (PendingCache.getInstance().size() <= 0) {
            return;
        }
        double lng = location.getLongitude();
        double lat = location.getLatitude();
        LinkedHashMap<String, LocationInfo> locations = PendingCache.getInstance().getAll();
        Iterator<Map.Entry<String, LocationInfo>> iterator = locations.entrySet().iterator();
        boolean validResult = false;
        while (iterator.hasNext()) {
            Map.Entry<String, LocationInfo> entry = iterator.next();
            LocationInfo cacheItem = entry.getValue();
            // The entry's interval field is treated as an expiry in seconds since the epoch. For
            // example, a value of 1,000,000 expires once the clock reaches 1,000,000,000 ms.
            if (cacheItem.interval * 1000L <= System.currentTimeMillis()) {
                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + cacheItem.address);
                iterator.remove();
                PendingCache.getInstance().remove(cacheItem);
                continue;
            }
            // Distance from the fix to the entry's coordinates. The entry's timestamp field serves
            // as the threshold that picks one of the two status strings.
            double dis = IoUtils.getDistance(lng, lat, cacheItem.longitude, cacheItem.latitude);
            Logger.dd(f07f15_2.ff0157(""), cacheItem.address + f07f15_2.ff0157("") + dis);
            String status = dis <= cacheItem.timestamp ? f07f15_2.ff0157("") : f07f15_2.ff0157("");
            // Marks the fix as near a boundary. For example, dis 1500 and threshold 1000 differ by
            // 500, which is under 1000, so the next period becomes 3 minutes.
            if (Math.abs(dis - cacheItem.timestamp) < 1000) {
                validResult = true;
            }
            Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + cacheItem.extra + f07f15_2.ff0157("") + status);
            Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + cacheItem.extra + f07f15_2.ff0157("") + status + f07f15_2.ff0157("") + status);
            // These two clauses decide which entries reach the trigger check and the write-back.
            // Entries that fail them keep their stored status and cause no cache write.
            if ((cacheItem.source.equals(f07f15_2.ff0157("")) || !status.equals(cacheItem.extra))
                    && (!cacheItem.source.equals(f07f15_2.ff0157("")) || status != f07f15_2.ff0157(""))) {
                // The trigger also needs isTriggerable. updateFenceStats runs before the
                // broadcast, so the counters already include this trigger.
                if ((cacheItem.source.equals(f07f15_2.ff0157("")) || (cacheItem.extra != null && status.equals(cacheItem.source))) && isTriggerable(cacheItem)) {
                    updateFenceStats(cacheItem);
                    handleLocation(cacheItem, location);
                    Broadcaster.sendLocation(context, cacheItem.toJson().toString(), lat, lng);
                    // An entry that fires while disabled is dropped from both the iteration and
                    // the cache.
                    if (!cacheItem.enabled) {
                        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + cacheItem.address);
                        iterator.remove();
                        PendingCache.getInstance().remove(cacheItem);
                    }
                }
                // The new status is stored even when nothing fired, so the next fix is compared
                // against it.
                cacheItem.extra = status;
                PendingCache.getInstance().update(cacheItem.address, cacheItem.toJson(), false);
            }
        }

        // Adapts only when no interval is configured: 3 minutes near a boundary, otherwise 15.
        // Rescheduling happens only on a change, so repeated fixes do not keep pushing the timer
        // back.
        if (configInterval == -1) {
            long intv = validResult ? 1000 * 60 * 3 : 1000 * 60 * 15;
            if (interval != intv) {
                interval = intv;
                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + interval);
                scheduleNextLocate(interval);
            }
        }
    }

    /**
     * Records the trigger time in delay. It keeps two counters keyed by dates formatted with two
     * patterns: status under label and priority under message. The same formatted string
     * increments the counter, for example 2 to 3, and a new string resets it to 1.
     */
    private void updateFenceStats(LocationInfo currentItem) {
        currentItem.delay = System.currentTimeMillis();
        Date currentDate = new Date(currentItem.delay);
        String dayFormat = IoUtils.getDateFormat(f07f15_2.ff0157("")).format(currentDate);
        if (dayFormat.equals(currentItem.label)) {
            currentItem.status = currentItem.status + 1;
        } else {
            currentItem.label = dayFormat;
            currentItem.status = 1;
        }
        dayFormat = IoUtils.getDateFormat(f07f15_2.ff0157("")).format(currentDate);
        if (dayFormat.equals(currentItem.message)) {
            currentItem.priority = currentItem.priority + 1;
        } else {
            currentItem.message = dayFormat;
            currentItem.priority = 1;
        }
    }

    @SuppressLint("MissingPermission")
    private void stopLocationUpdates() {
        try {
            if (listener != null && locationManager != null) {
                locationManager.removeUpdates(listener);
            } else {
                Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            }
        } catch (Throwable throwable) {
            Logger.w(f07f15_2.ff0157(""), f07f15_2.ff0157("") + throwable.getMessage());
        }
    }

    /**
     * An item with delay <= 0 has never fired and passes at once, skipping the enabled, cooldown
     * and cap checks. Otherwise retries is a cooldown in seconds: with delay T and retries 3600,
     * the item is blocked until T + 3,600,000 ms. count and limit cap the two daily counters, but
     * only while the stored date string equals the current one.
     */
    private boolean isTriggerable(LocationInfo locationInfo) {
        if (locationInfo.delay <= 0) {
            return true;
        }
        if (!locationInfo.enabled) {
            Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return false;
        }
        if (locationInfo.retries <= 0 && locationInfo.source.equals(f07f15_2.ff0157(""))) {
            // The one-hour default is written onto the item itself, so the next write-back in
            // handleLocation saves it.
            locationInfo.retries = 60 * 60;
        }
        long currentTime = System.currentTimeMillis();
        if (locationInfo.retries > 0 && locationInfo.delay > 0
                && currentTime < locationInfo.delay + locationInfo.retries * 1000) {
            Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + locationInfo.retries + f07f15_2.ff0157(""));
            return false;
        }
        if (locationInfo.count > 0 && !TextUtils.isEmpty(locationInfo.label)) {
            String format = IoUtils.getDateFormat(f07f15_2.ff0157("")).format(new Date(currentTime));
            if (locationInfo.label.equals(format) && locationInfo.status >= locationInfo.count) {
                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + locationInfo.status + f07f15_2.ff0157("") + locationInfo.count);
                return false;
            }
        }
        if (locationInfo.limit > 0 && !TextUtils.isEmpty(locationInfo.message)) {
            String format = IoUtils.getDateFormat(f07f15_2.ff0157("")).format(new Date(currentTime));
            if (locationInfo.message.equals(format) && locationInfo.priority >= locationInfo.limit) {
                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + locationInfo.priority + f07f15_2.ff0157("") + locationInfo.limit);
                return false;
            }
        }
        return true;
    }

    /**
     * If location is unavailable, it returns but the schedule keeps running. An empty cache stops
     * the cycle through onEnabled. A request already in flight is not duplicated.
     */
    private void checkAndLocate() {
        Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        if (!LocationHelper.isLocationAvailable(context, locationManager)) {
            Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + Build.VERSION.SDK_INT + f07f15_2.ff0157("") + context.getApplicationInfo().targetSdkVersion);
        if (PendingCache.getInstance().size() <= 0) {
            onEnabled();
            return;
        }

        if (requesting.get()) {
            Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        requestLocation();
    }

    /**
     * When there is no last-known fix, its age is measured from 0, which always exceeds timeoutMs,
     * so a new request is made. The provider is the first enabled one of the two checked, in that
     * order. A SecurityException, such as a missing permission, is only logged.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation() {
        try {
            if (locationManager != null) {
                Location lastLocation = LocationHelper.getLastLocation(context, locationManager, true);
                long lastGenerationTime = 0;
                if (System.currentTimeMillis() - (lastLocation != null ? lastLocation.getTime() : lastGenerationTime) < timeoutMs) {
                    Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + (System.currentTimeMillis() - (lastLocation != null ? lastLocation.getTime() : lastGenerationTime)));
                    handleLocation(lastLocation);
                } else {
                    provider = null;
                    if (locationManager.isProviderEnabled(f07f15_2.ff0157(""))) {
                        provider = f07f15_2.ff0157("");
                    } else if (locationManager.isProviderEnabled(f07f15_2.ff0157(""))) {
                        provider = f07f15_2.ff0157("");
                    }
                    Logger.d(f07f15_2.ff0157(""), f07f15_2.ff0157("") + provider);
                    if (!TextUtils.isEmpty(provider)) {
                        requesting.set(true);
                        locationManager.requestLocationUpdates(provider,
                                2000,
                                0, listener);
                        // The handler is non-null here because this method runs only from
                        // handleMessage. The timeout guarantees that requesting is reset even when
                        // no fix arrives.
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMs);
                    } else {
                        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                    }
                }
            } else {
                Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            }
        } catch (SecurityException e) {
            // No access to user's current location
            Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        } catch (Throwable e) {
            Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e);
        }
    }

    /**
     * Only queued MSG_CHECK messages are removed. A request already in flight and its MSG_TIMEOUT
     * still complete.
     */
    @Override
    public synchronized void onEnabled() {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + PendingCache.getInstance().size());
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));

        if (running) {
            if (handler != null) {
                handler.removeMessages(MSG_CHECK);
            }

            running = false;
        }
    }

    /**
     * The new period is stored and also set as configInterval, which stops adaptation. It takes
     * effect when the next MSG_CHECK reschedules.
     */
    @Override
    public void onTimeout(long timeout) {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + timeout);
        interval = timeout;
        configInterval = timeout;
        CacheUtils.setLocationCheckInterval(context, timeout);
    }

    /**
     * MSG_UPDATE runs checkAndLocate without touching the scheduled MSG_CHECK.
     */
    @Override
    public void onLocationUpdate(LocationInfo locationInfo) {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + locationInfo.address);
        if (running) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_UPDATE);
            }
        }
    }

    @Override
    public void onLocationReplace(LocationInfo newLoc, LocationInfo oldLoc) {
        if (newLoc != null) {
            Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + newLoc.address);
        }
        if (running) {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_UPDATE);
            }
        }
    }

    /**
     * Starts only when the cached flag allows it, the tracker is not running and the cache is
     * non-empty. The handler is built once and reused on later starts.
     */
    @Override
    public synchronized void onDisabled() {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));

        if (!CacheUtils.isLocationEnabled(context)) {
            Logger.ww(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            return;
        }

        if (running) {
            Logger.ii(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
        } else {
            if (PendingCache.getInstance().size() == 0) {
                Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
                return;
            }

            if (handler == null) {
                initHandler();
            }

            scheduleNextLocate(0);

            running = true;
        }
    }

    /**
     * Only logs. Removed entries are left for PendingCache and the expiry logic in handleLocation.
     */
    @Override
    public void onLocationClear(LocationInfo locationInfo) {
        Logger.dd(f07f15_2.ff0157(""), f07f15_2.ff0157("") + locationInfo.address);
    }
}
