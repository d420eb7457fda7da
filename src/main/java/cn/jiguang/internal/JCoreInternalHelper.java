/*
 * Eager singleton that creates one JCoreActionBridge at class load and forwards onEvent to it.
 * getAction exposes that same instance to callers that need its other methods.
 */
package cn.jiguang.internal;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.c.JCoreActionBridge;

/**
 * Holds the one command handler of this process and hands the core's commands to it.
 */
public class JCoreInternalHelper {

    private static final JCoreInternalHelper instance = new JCoreInternalHelper();
    private final JCoreHelperAction action = new JCoreActionBridge();

    public static JCoreInternalHelper getInstance() {
        return instance;
    }

    public JCoreHelperAction getAction() {
        return action;
    }

    /** fromCore: the caller is the core itself (start-up, routing); handled the same way. */
    public Object onEvent(Context context, String sdkType, int cmd, boolean fromCore, String name, Bundle bundle, Object... args) {
        // fromCore is dropped here, so the bridge receives the same arguments either way.
        return action.onEvent(context, sdkType, cmd, name, bundle, args);
    }
}
