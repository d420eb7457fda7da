/*
 * An immutable description of a local notification: fixed at construction, read back by id and
 * time, and turned into a JSON string by toJSON.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A notification the app asks to be shown at a given time. */
public class JPushLocalNotification implements Serializable {

    private final long notificationId;
    private final long broadcastTime;
    private final String title;
    private final String content;
    private final String extras;

    public JPushLocalNotification(long notificationId, long broadcastTime, String title, String content, String extras) {
        this.notificationId = notificationId;
        this.broadcastTime = broadcastTime;
        this.title = title;
        this.content = content;
        this.extras = extras;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("time", broadcastTime);
            json.put("title", title);
            json.put("content", content);
            // org.json drops a key whose value is null, so a null title, content or extras is
            // absent from the JSON.
            json.put("extras", extras);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
