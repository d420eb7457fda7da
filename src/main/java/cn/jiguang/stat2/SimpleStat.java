/*
 * An EventStat recording only a detail string: startWithDetail sets it and starts timing,
 * endWithNetType stops timing and stores the net type.
 */
package cn.jiguang.stat2;

import android.content.Context;

import guard.strings.decoder.StringDecoder;

public class SimpleStat extends EventStat {

    public SimpleStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void endWithNetType(int type) {
        markEnd();
        setNetType(type);
    }

    public void startWithDetail(String detail) {
        setDetail(detail);
        markStart();
    }
}
