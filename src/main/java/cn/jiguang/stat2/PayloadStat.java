/*
 * An EventStat timed between startWithLabel, which sets detail, payload size and label before
 * starting the clock, and endWithNetType, which stops it and stores the net type.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class PayloadStat extends EventStat {
    public PayloadStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void endWithNetType(int type) {
        markEnd();
        setNetType(type);
    }

    public void startWithLabel(String detail, int payloadSize, String label) {
        setDetail(detail);
        setPayloadSize(payloadSize);
        setLabel(label);
        markStart();
    }
}
