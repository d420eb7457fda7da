/*
 * An EventStat filled in one call: recordFull sets detail, payload size and label, and stores the
 * status code as the sent count, without timing.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class FullStat extends EventStat {
    public FullStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void recordFull(String detail, int payloadSize, String label, int statusCode) {
        setDetail(detail);
        setPayloadSize(payloadSize);
        setLabel(label);
        setSentCount(statusCode);
    }
}
