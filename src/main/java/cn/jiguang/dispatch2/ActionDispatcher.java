/*
 * Forwards one command to the bridge dispatcher with the value narrowed to a Bundle or replaced by
 * null. The bridge's return value passes straight back to the caller.
 */
package cn.jiguang.dispatch2;

import android.content.Context;
import android.os.Bundle;

/**
 * The core's common-method hook (Invoker -> rules/ReportForwarder): a named command with its
 * value goes to the event module's action dispatcher; a value that is not a Bundle carries nothing
 * that dispatcher reads.
 */
public class ActionDispatcher {

    public static Object handleCommand(Context context, String name, Object value) {
        return cn.jiguang.bridge.ActionDispatcher.dispatchAction(context, name, value instanceof Bundle ? (Bundle) value : null);
    }
}
