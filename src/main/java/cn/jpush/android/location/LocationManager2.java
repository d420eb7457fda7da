/*
 * Singleton facade over location handling that owns a LocationTracker as its LocationReporter and
 * a RequestDispatcher. It forwards lifecycle, connection, timeout and response calls to those two
 * objects. Entries themselves live in the PendingCache singleton, and the reporter hears about
 * cache changes through the listener it registers there. handleMessage turns incoming JSON
 * commands into add, update or remove operations on that cache.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.lbs.ByteResponse;
import cn.jpush.android.lbs.JsonResponse;
import cn.jpush.android.lbs.PendingCache;
import cn.jpush.android.lbs.RequestDispatcher;

import encrypted.strings.decoder.StringDecoder;

import org.json.JSONObject;

public class LocationManager2 {

    /**
     * Created lazily by getInstance. The first caller's Context is used, and contexts passed later
     * are ignored.
     */
    private static LocationManager2 instance;
    private static final Object lock = new Object();

    private LocationReporter reporter;
    private RequestDispatcher tracker;

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check under the lock keeps two racing callers from each building one.
     */
    public static LocationManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationManager2(context);
                }
            }
        }
        return instance;
    }

    private LocationManager2(Context context) {
        init(context);
    }

    /**
     * The cache is initialised before the reporter is constructed, because the LocationReporter
     * constructor registers its listener on that cache. With a null context the method only logs
     * and returns, leaving reporter and tracker unset.
     */
    private void init(Context context) {
        if (context == null) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

        PendingCache.getInstance().init(context);
        this.reporter = new LocationTracker(context);

        this.tracker = new RequestDispatcher(context);
    }

    public void pause() {
        this.reporter.onDisabled();
    }

    public void resume() {
        this.reporter.onEnabled();
    }

    public void onConnected() {
        this.tracker.start();
    }

    public void onDisconnected() {
        this.tracker.stop();
    }

    /**
     * Only adds the entry to the cache and does not call the reporter directly.
     */
    public void report(LocationInfo locationInfo) {
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode(""));
        PendingCache.getInstance().add(locationInfo);
    }

    public void handleByteResponse(ByteResponse byteResponse) {
        this.tracker.handleResponse(byteResponse);
    }

    /**
     * The value becomes the cache limit and is not stored on any entry.
     */
    public void setPriority(int priority) {
        PendingCache.getInstance().setCacheLimit(priority);
    }

    public void notifyTimeout(long ts) {
        this.reporter.onTimeout(ts);
    }

    public void request(long ts, int j, JsonResponse jsonResponse) {
        this.tracker.request(ts, j, jsonResponse);
    }

    /**
     * Removes the cache entry stored under the given key and keeps nothing itself.
     */
    public void setTag(String tag) {
        PendingCache.getInstance().removeByKey(tag);
    }

    /**
     * Expects a nested object holding an action string and a key string. If either is empty, the
     * message is logged and dropped. getJSONObject throws when the nested object is missing, and
     * the catch logs that error.
     */
    public void handleMessage(JSONObject jSONObject) {
        try {
            JSONObject optJSONObject = jSONObject.getJSONObject(StringDecoder.decode(""));
            if (optJSONObject != null && optJSONObject.length() > 0) {
                String optString = optJSONObject.optString(StringDecoder.decode(""));
                String optString2 = optJSONObject.optString(StringDecoder.decode(""));
                if (TextUtils.isEmpty(optString) || TextUtils.isEmpty(optString2)) {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
                // Map the action key to 0 (add), 1 (update) or 2 (remove)
                int action = -1;
                // Matching on hashCode first and then confirming with equals keeps a different
                // string that shares the hash from being taken as an action.
                switch (optString.hashCode()) {
                    case 96417:
                        if (optString.equals(StringDecoder.decode(""))) {
                            action = 0;
                        }
                        break;
                    case 99339:
                        if (optString.equals(StringDecoder.decode(""))) {
                            action = 2;
                        }
                        break;
                    case 116009:
                        if (optString.equals(StringDecoder.decode(""))) {
                            action = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Add parses the whole nested object with fromJson, update hands the key and the
                // nested object to the cache with a true flag, and remove drops by key. Any other
                // action string is logged.
                if (action == 0) {
                    PendingCache.getInstance().add(LocationInfo.fromJson(optJSONObject));
                } else if (action == 1) {
                    PendingCache.getInstance().update(optString2, optJSONObject, true);
                } else if (action == 2) {
                    PendingCache.getInstance().removeByKey(optString2);
                } else {
                    Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + optString + StringDecoder.decode(""));
                }
            }
        } catch (Throwable th) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + th);
        }
    }
}
