/*
 * An EventStat whose startWithSize sets detail and payload size and starts timing, and whose
 * endWithNetType stops timing and stores the net type.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class ErrorStat extends EventStat {
    public ErrorStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void endWithNetType(int type) {
        markEnd();
        setNetType(type);
    }

    public void startWithSize(String detail, int size) {
        setDetail(detail);
        setPayloadSize(size);
        markStart();
    }
}
