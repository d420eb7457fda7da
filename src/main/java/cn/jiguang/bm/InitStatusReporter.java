/*
 * A singleton that turns each init status report into a single log line with its type, code and
 * message.
 */
package cn.jiguang.bm;

import android.content.Context;

import cn.jiguang.log3.Logger2;

/**
 * Init status reports: the start-up codes (2000 init asked, 2001 init with its key,
 * 10002 key differs from the stored one, 10003 no key, 20002 ...), logged.
 */
public class InitStatusReporter {

    private static final InitStatusReporter instance = new InitStatusReporter();

    public static InitStatusReporter getInstance() {
        return instance;
    }

    public void report(Context context, int type, int code, String message) {
        // Nothing is stored or sent; the report exists only in the log.
        Logger2.info("InitStatus", "type " + type + " code " + code + " " + message);
    }
}
