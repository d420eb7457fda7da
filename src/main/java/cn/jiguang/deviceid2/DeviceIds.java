/*
 * Holds three identifier strings for one record and serializes them. toJson writes each value only
 * when EventRuleManager allows its event code, and isEmpty decides whether the record carries a
 * usable identifier.
 */
package cn.jiguang.deviceid2;

import android.text.TextUtils;

import cn.jiguang.rules.EventRuleManager;

import encoded.strings.decoder.StringDecoder;

import org.json.JSONObject;

public class DeviceIds {
    public String deviceId;

    public String androidId;

    public String oaid;

    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // A null or empty field is written as an empty string, so a permitted key is always
            // present, while a refused code leaves its key out entirely.
            if (EventRuleManager.getInstance().canReportEvent(1024))
                jSONObject.put(StringDecoder.decode(""), TextUtils.isEmpty(this.deviceId) ? "" : this.deviceId);
            if (EventRuleManager.getInstance().canReportEvent(1023))
                jSONObject.put(StringDecoder.decode(""), TextUtils.isEmpty(this.androidId) ? "" : this.androidId);
            if (EventRuleManager.getInstance().canReportEvent(1025))
                jSONObject.put(StringDecoder.decode(""), TextUtils.isEmpty(this.oaid) ? "" : this.oaid);
            return jSONObject;
        } catch (Throwable throwable) {
            // Any throwable, including one from the rule manager, yields null, and
            // collectAppInfoList drops such records.
            return null;
        }
    }

    public boolean isEmpty() {
        // androidId is ignored here, so a record holding only androidId still counts as empty.
        return (TextUtils.isEmpty(this.deviceId) && TextUtils.isEmpty(this.oaid));
    }

    @Override
    public String toString() {
        return "" +
                StringDecoder.decode("") + StringDecoder.decode("") + this.deviceId + "" + StringDecoder.decode("") + this.oaid +
                "" + StringDecoder.decode("") + this.androidId + "";
    }
}
