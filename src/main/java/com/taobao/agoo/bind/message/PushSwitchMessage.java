/*
 * Builds the byte payload that switches push on or off. buildPushSwitch fills a fresh message,
 * picks one of two command constants from the flag and hands off to toJsonBytes. toJsonBytes
 * writes cmd, appKey and one identifier entry, then encodes the text with a named charset. Any
 * failure there yields null.
 */
package com.taobao.agoo.bind.message;

import android.text.TextUtils;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.JsonUtility;

import runtime.runtime.strings.StringDecoder;

public class PushSwitchMessage extends BaseMessage {
    public static final String JSON_CMD_DISABLEPUSH = StringDecoder.decode("");
    public static final String JSON_CMD_ENABLEPUSH = StringDecoder.decode("");

    public String appKey;
    public String alias;
    public String utdid;

    public static byte[] buildPushSwitch(String appKey, String alias, String utdid, boolean enablePush) {
        PushSwitchMessage pushSwitchMessage = new PushSwitchMessage();
        pushSwitchMessage.appKey = appKey;
        pushSwitchMessage.alias = alias;
        pushSwitchMessage.utdid = utdid;
        // true selects the enable command and false selects the disable command.
        pushSwitchMessage.cmd = enablePush ? JSON_CMD_ENABLEPUSH : JSON_CMD_DISABLEPUSH;
        return pushSwitchMessage.toJsonBytes();
    }

    public byte[] toJsonBytes() {
        byte[] result = null;
        try {
            JsonUtility.JsonBuilder genericBuilder = new JsonUtility.JsonBuilder();
            genericBuilder.put(StringDecoder.decode(""), cmd)
                    .put(StringDecoder.decode(""), appKey);
            // The alias is sent when it is non-empty; otherwise the utdid is sent instead, so
            // exactly one identifier entry is written.
            if (TextUtils.isEmpty(alias)) {
                genericBuilder.put(StringDecoder.decode(""), utdid);
            } else {
                genericBuilder.put(StringDecoder.decode(""), alias);
            }

            String jsonStr = genericBuilder.build().toString();
            ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), jsonStr);
            result = jsonStr.getBytes(StringDecoder.decode(""));

        } catch (Throwable e) {
            // Every Throwable, including an unknown charset name, is logged here, and null is
            // returned, so callers must handle null.
            ALog.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
        return result;
    }
}
