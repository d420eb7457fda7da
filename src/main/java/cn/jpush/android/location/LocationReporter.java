/*
 * Base class for reporters that react to PendingCache changes and act on triggered entries. Its
 * constructor keeps the application context and registers a cache listener. That listener routes
 * additions, replacements and removals to the abstract onLocationUpdate, onLocationReplace and
 * onLocationClear. The boolean of onEmptyChanged is routed to onEnabled when true and onDisabled
 * when false. handleLocation either reports an entry's address with the current position as an
 * event or dispatches the entry's stored push message.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.location.Location;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.api.ReportCallBack;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.lbs.PendingCache;
import cn.jpush.android.message.MessageDispatcher;

import encrypted.strings.decoder.StringDecoder;

import org.json.JSONObject;

public abstract class LocationReporter {
    public Context context;

    public LocationReporter(Context context) {
        // Keeping the application context means the reporter does not hold on to a shorter-lived
        // caller context.
        this.context = context.getApplicationContext();
        PendingCache.getInstance().setListener(new PendingCache.CacheListener() {
            @Override
            public void onAdded(LocationInfo locationInfo) {
                onLocationUpdate(locationInfo);
            }

            @Override
            public void onUpdated(LocationInfo oldInfo, LocationInfo newInfo) {
                onLocationReplace(oldInfo, newInfo);
            }

            @Override
            public void onEmptyChanged(boolean z) {
                if (z) {
                    onEnabled();
                } else {
                    onDisabled();
                }
            }

            @Override
            public void onRemoved(LocationInfo locationInfo) {
                onLocationClear(locationInfo);
            }
        });
    }

    /**
     * onEnabled, onDisabled and onTimeout are hooks with empty defaults, so subclasses override
     * only what they need.
     */
    public void onEnabled() {}
    public abstract void onLocationUpdate(LocationInfo locationInfo);
    public abstract void onLocationReplace(LocationInfo locationInfo, LocationInfo locationInfo2);
    public abstract void onLocationClear(LocationInfo locationInfo);
    public void onDisabled() {}
    public void onTimeout(long timeout) {}

    /**
     * A null entry is ignored. A null location is allowed and only leaves coordinates out of the
     * report. Errors from reporting or dispatching are caught and logged, so one bad entry cannot
     * break the caller.
     */
    public void handleLocation(LocationInfo locationInfo, Location location) {
        if (locationInfo != null) {
            try {
                if (locationInfo.type == 2) {
                    reportLocation(this.context, locationInfo, location);
                } else if (locationInfo.payload != null) {
                    MessageDispatcher.handleMessage(this.context, locationInfo.payload);
                } else {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            } catch (Throwable th) {
                Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th);
            }
        }
    }

    /**
     * Builds a JSON body with the entry's address and, when a location is known, a nested object
     * with latitude and longitude. The event with code 15 is sent only when the first onEvent
     * call, made with code 26 and no context, returns a JSONObject. The callback of the second
     * call only logs its result code.
     */
    private void reportLocation(Context context, LocationInfo locationInfo, Location location) {
        try {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + locationInfo.address);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(StringDecoder.decode(""), locationInfo.address);
            if (location != null) {
                JSONObject jSONObject2 = new JSONObject();
                // Coordinates are stored as strings by concatenation; for example, 39.9 becomes
                // "39.9".
                jSONObject2.put(StringDecoder.decode(""), "" + location.getLatitude());
                jSONObject2.put(StringDecoder.decode(""), "" + location.getLongitude());
                jSONObject.put(StringDecoder.decode(""), jSONObject2);
            }
            if (JCoreManager.onEvent(null, null, 26, null, null, jSONObject,
                    StringDecoder.decode("")) instanceof JSONObject) {
                JCoreManager.onEvent(context, StringDecoder.decode(""), 15, null, null, jSONObject, new ReportCallBack() {
                    @Override
                    public void onFinish(int i) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + i);
                    }
                });
            }
        } catch (Throwable th) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + th);
        }
    }
}
