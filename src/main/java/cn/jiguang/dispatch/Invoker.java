/*
 * Forwards a key and value to ReportForwarder and returns the result; any Throwable is logged as a
 * warning and turned into null.
 */
package cn.jiguang.dispatch;

import android.content.Context;

import cn.jiguang.log3.Logger2;
import cn.jiguang.rules.ReportForwarder;

import protect.runtime.strings.StringDecoder;

public class Invoker {

    public static Object invokeSafely(Context ctx, String key, Object value) {
        try {
            return ReportForwarder.forwardValue(ctx, key, value);
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return null;
    }
}
