/*
 * An EventStat whose startWithLabel sets detail, payload size and label then starts timing, and
 * whose endWithNetType stops timing and records the result.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class RetryStat extends EventStat {
    public RetryStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void endWithNetType(int type) {
        markEnd();
        setNetType(type);
        // A nonzero value replaces the net type with 1 and is kept as the sent count; e.g. 5 gives
        // net type 1 and count 5.
        if (type != 0) {
            setNetType(1);
            setSentCount(type);
        }
    }

    public void startWithLabel(String detail, int payloadSize, String label) {
        setDetail(detail);
        setPayloadSize(payloadSize);
        setLabel(label);
        markStart();
    }
}
