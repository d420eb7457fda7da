/*
 * Builds one analytics event from the public fields and hands it to UTMini under event id 66001,
 * at most once per instance. Callers set page, module, success and extraInfo (directly or through
 * setErrorCode) before calling commit, and any later commit does nothing.
 */
package com.taobao.accs.ut.event;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UTMini;

import obfuscation.strings.runtime.StringDecoder;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础事件上报
 *
 */
public class BasicReport {
    private final String eventName = StringDecoder.decode("");
    /**
     * Set before the send is tried, so even a commit that throws is never repeated.
     */
    private boolean committed = false;
    public String extraInfo;
    public boolean success;
    public String page;
    public String module;

    public void commit() {
        if (committed) return;

        committed = true;

        Map map = new HashMap();

        // Declared outside the try so the catch can still describe what was being sent.
        String page = null;
        String event_id = null;
        try {
            page = this.page;
            event_id = String.valueOf(221);
            map.put(StringDecoder.decode(""), this.page);
            map.put(StringDecoder.decode(""), this.module);
            // The boolean selects between two decoded constants.
            map.put(StringDecoder.decode(""), StringDecoder.decode(success ? "" : ""));
            map.put(StringDecoder.decode(""), this.extraInfo);
            map.put(StringDecoder.decode(""), "");

            UTMini.getInstance().commitEvent(66001, eventName, page, null, event_id, map);
        } catch (Throwable e) {
            ALog.d(StringDecoder.decode(""), UTMini.getCommitInfo(66001, page, null, event_id, map) + " " + e.toString());
        }
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Translates a result code into extraInfo: -4 to -1 and 300 get fixed text, 200 returns early
     * and leaves extraInfo as it was, and any other code is stored as its digits, e.g. 404 becomes
     * "404".
     */
    public void setErrorCode(int error) {
        String info = null;
        switch (error) {
            case -4: {
                info = StringDecoder.decode("");
            }
            break;
            case -3: {
                info = StringDecoder.decode("");

            }
            break;
            case -2: {
                info = StringDecoder.decode("");
            }
            break;
            case -1: {
                info = StringDecoder.decode("");
            }
            break;
            case 200: {
                return;
            }
            case 300: {
                info = StringDecoder.decode("");
            }
            break;
            default: {
                info = String.valueOf(error);
            }
        }
        setExtraInfo(info);
    }
}
