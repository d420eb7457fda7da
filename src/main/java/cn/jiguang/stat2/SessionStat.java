/*
 * Times an event between startWithLabel, which sets detail, payload size and label, and endIfSent.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class SessionStat extends EventStat {
    public SessionStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void endIfSent(int status) {
        markEnd();
        // A zero status only stops the timer; a nonzero one sets net type 1 and stores the status
        // as the sent count.
        if (status != 0) {
            setNetType(1);
            setSentCount(status);
        }
    }

    public void startWithLabel(String detail, int payloadSize, String label) {
        setDetail(detail);
        setPayloadSize(payloadSize);
        setLabel(label);
        markStart();
    }
}
