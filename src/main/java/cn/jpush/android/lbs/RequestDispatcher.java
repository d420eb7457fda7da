/*
 * Fetches the app's geofence list from the push server at most once per instance. start() sends
 * one request and records its rid, and request(...) accepts only the answer carrying that rid. A
 * good answer sets fetched, after which start() does nothing; a failed one only clears the rid, so
 * the next start() asks again. stop() forgets the rid, so an answer that comes later is dropped.
 * All three methods share pendingRid and fetched under the object's lock.
 */
package cn.jpush.android.lbs;

import android.content.Context;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.SequenceGenerator;
import cn.jpush.android.local.JPushConstants;

/**
 * The geofence requests to the push server. Once connected it asks for the app's geofence list
 * (cmd 37); the answer replaces the server's part of the geofence cache. A failed or timed-out
 * request is asked again on the next connection. Cmd 36 answers carry the status of a geofence report.
 */
public class RequestDispatcher {
    private final Context context;
    /**
     * -1 means no request is outstanding; any other value is the sequence of the one request in
     * flight.
     */
    private long pendingRid = -1;
    private boolean fetched;

    public RequestDispatcher(Context context) {
        // The application context, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        // At most one request is in flight, and none once the list has been fetched.
        if (fetched || pendingRid != -1) {
            return;
        }
        pendingRid = SequenceGenerator.nextSequence();
        // Command 37 with an empty body and a 20000 ms timeout; request(...) matches answers
        // against pendingRid.
        JCoreHelper.sendRequest(context, JPushConstants.SDK_NAME, 37, 1, pendingRid, 20000L, new byte[0]);
    }

    public synchronized void stop() {
        pendingRid = -1;
    }

    public void handleResponse(ByteResponse response) {
        Logger.d("RequestDispatcher", "geofence report status " + response.getStatus());
    }

    public synchronized void request(long rid, int errorCode, JsonResponse response) {
        // Answers to an older, stopped or foreign request are ignored.
        if (rid != pendingRid) {
            return;
        }
        // Cleared before the checks, so a failed answer still lets the next start() send again.
        pendingRid = -1;
        if (errorCode != 0 || response == null || response.getJsonArray() == null) {
            Logger.w("RequestDispatcher", "geofence list not fetched: " + errorCode);
            return;
        }
        fetched = true;
        PendingCache.getInstance().replaceAll(response.getJsonArray());
    }
}
