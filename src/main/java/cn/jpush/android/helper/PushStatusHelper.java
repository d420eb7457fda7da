/*
 * One eager singleton does both halves: handleRequest copies the bundle into JSON and sends it
 * under a fresh sequence id, and onResult turns the answered status back into an action broadcast
 * keyed by that id.
 */
package cn.jpush.android.helper;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.local.JPushConstants;

/** The push status request (cmd 26): sends it and hands the server's status to the app's receiver. */
public class PushStatusHelper {

    private static final PushStatusHelper INSTANCE = new PushStatusHelper();

    public static PushStatusHelper getInstance() {
        return INSTANCE;
    }

    public void handleRequest(Context context, Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, bundle.get(key));
                } catch (Exception ignored) {
                }
            }
        }
        long rid = SequenceGenerator.nextSequence();
        // Version 1 with a 20000 timeout, the body as UTF-8 bytes.
        JCoreHelper.sendRequest(context, JPushConstants.SDK_TYPE, 26, 1, rid, 20000L,
                json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void onResult(Context context, long requestId, int status) {
        NotificationHelper.sendActionBroadcast(context, status, 0, String.valueOf(requestId));
    }
}
