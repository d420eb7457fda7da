/*
 * Logs the key locally, passes key and value to ActionDispatcher.handleCommand and returns
 * whatever that call returns.
 */
package cn.jiguang.rules;

import android.content.Context;

import cn.jiguang.dispatch2.ActionDispatcher;
import cn.jiguang.log.Logger2;

import stringcrypt.runtime.decoder.StringDecoder;

public class ReportForwarder {
    public static Object forwardValue(Context context, String key, Object value) {
        Logger2.verboseLocal(StringDecoder.decode(""), StringDecoder.decode("") + key);
        return ActionDispatcher.handleCommand(context, key, value);
    }
}
