/*
 * Collects running counters and launch data for a page and sends them to UTMini under event id
 * 66001, throttled by time. Unlike a one-shot report, commit can be called repeatedly. It sends
 * only when enough time has passed since both the last successful send and startTime.
 */
package com.taobao.accs.ut.event;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UTMini;

import obfuscation.strings.runtime.StringDecoder;

import java.util.HashMap;
import java.util.Map;

/**
 * App运行过程中统计各种事件
 *
 */
public class PageStatsReport {

    /**
     * Starts at 0, so the first commit passes the interval check as long as startTime is old
     * enough.
     */
    private long lastCommitTime = 0;


    public int category = 0;
    public int subCode = 0;
    public int successCount;
    public int failCount;
    public boolean hasNetwork = false;
    public String pageName; // 页面名称
    public long startTime; // 启动时间
    public boolean isFirst; // 是否首次启动
    public boolean isSuccess; // 启动是否成功
    public String extraInfo; // 附加数据

    public void commit() {
        long ts = System.currentTimeMillis();
        if (ALog.isPrintLog(ALog.Level.D)) {
            ALog.d(StringDecoder.decode(""),
                    StringDecoder.decode("") + (ts - lastCommitTime) + StringDecoder.decode("") + (ts - startTime)
            );
        }

        // Sends only if more than 20 minutes (1200000 ms) have passed since the last send and more
        // than one minute (60000 ms) since startTime. For example, a startTime 30000 ms ago skips
        // the send whatever lastCommitTime is.
        if ((ts - lastCommitTime > 1200000) && (ts - startTime > 60000)) {
            Map map = new HashMap();

            String event_id = null;
            String page = null;
            String args = null;
            try {
                // category and subCode go out as the page and args parameters rather than in the
                // map.
                page = String.valueOf(category);
                args = String.valueOf(subCode);
                event_id = String.valueOf(221);

                map.put(StringDecoder.decode(""), String.valueOf(successCount));
                map.put(StringDecoder.decode(""), String.valueOf(failCount));
                map.put(StringDecoder.decode(""), String.valueOf(hasNetwork));
                // String.valueOf turns a null pageName into the text "null", whereas extraInfo
                // below is put as is.
                map.put(StringDecoder.decode(""), String.valueOf(pageName));
                map.put(StringDecoder.decode(""), String.valueOf(startTime));
                map.put(StringDecoder.decode(""), String.valueOf(ts));
                map.put(StringDecoder.decode(""), String.valueOf(isFirst));
                map.put(StringDecoder.decode(""), String.valueOf(isSuccess));
                map.put(StringDecoder.decode(""), this.extraInfo);

                if (ALog.isPrintLog(ALog.Level.D)) {
                    ALog.d(StringDecoder.decode(""),
                            UTMini.getCommitInfo(66001, page, args, event_id, map)
                    );
                }
                UTMini.getInstance().commitEvent(66001, StringDecoder.decode(""), page, args, event_id, map);
                // Updated only after commitEvent returns, so a failed send leaves the window open
                // and the next commit tries again.
                lastCommitTime = ts;
            } catch (Throwable e) {
                ALog.d(StringDecoder.decode(""), UTMini.getCommitInfo(66001, page, args, event_id, map) + " " + e.toString());
            }

        }
    }
}
