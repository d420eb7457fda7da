/*
 * Adds a type flag, label, detail and payload size to BaseStat and writes them in buildJson, which
 * BaseStat.toJson then extends with the shared fields.
 */
package cn.jiguang.stat2;

import android.content.Context;

import cn.jiguang.events.EventSender;

import guard.strings.decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStat extends BaseStat {
    private int type;
    private String label;
    private String detail;
    private int payloadSize;

    public EventStat(Context context, String networkName) {
        super(context, networkName);
        // Fixed at construction: 0 if EventSender.enabled is set then, otherwise 1; later changes
        // to the flag do not update it.
        this.type = EventSender.enabled ? 0 : 1;
        // Label and detail start empty so buildJson writes a string for them when they are never
        // set.
        this.label = "";
        this.detail = "";
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public JSONObject buildJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(StringDecoder.decode(""), this.type);
        jSONObject.put(StringDecoder.decode(""), this.label);
        jSONObject.put(StringDecoder.decode(""), this.detail);
        jSONObject.put(StringDecoder.decode(""), this.payloadSize);
        return jSONObject;
    }
}
