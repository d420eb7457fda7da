/*
 * Sends one analytics event to UTMini under event id 66001, made of page, module, monitorPoint and
 * three free arguments, with no success flag or extra info. commit works once per instance.
 */
package com.taobao.accs.ut.event;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UTMini;

import obfuscation.strings.runtime.StringDecoder;

import java.util.HashMap;
import java.util.Map;

/**
 * 简单事件上报
 *
 */
public class SimpleReport {
    private final String eventName = StringDecoder.decode("");

    private boolean committed = false;
    public String page;
    public String module;
    public String monitorPoint;
    public String arg1;
    public String arg2;
    public String arg3;

    public void commit() {
        if (committed) {
            return;
        }
        // Set ahead of the send, so a second commit does nothing even if the first one threw.
        committed = true;
        Map map = new HashMap();

        String page = null;
        String event_id = null;
        try {
            page = this.page;
            event_id = String.valueOf(221);

            map.put(StringDecoder.decode(""), this.page);
            map.put(StringDecoder.decode(""), this.module);
            map.put(StringDecoder.decode(""), this.monitorPoint);
            map.put(StringDecoder.decode(""), this.arg1);
            map.put(StringDecoder.decode(""), this.arg2);
            map.put(StringDecoder.decode(""), this.arg3);
            UTMini.getInstance().commitEvent(66001, eventName, page, null, event_id, map);
        } catch (Throwable e) {
            ALog.d(StringDecoder.decode(""), UTMini.getCommitInfo(66001, page, null, event_id, map) + " " + e.toString());

        }
    }
}
