/*
 * A lazily created singleton guarded by double-checked locking on a volatile field. The first
 * caller's context, passed through JConstants.getAppContext, is kept, and contexts from later
 * calls are ignored.
 */
package cn.jiguang.env;

import android.content.Context;

import cn.jiguang.internal.JConstants;

/** The SDK's process-wide context, kept by the core once a component hands one in. */
public class SdkContext {
    private static volatile SdkContext instance;
    public final Context context;

    private SdkContext(Context context) {
        this.context = context;
    }

    public static SdkContext getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkContext.class) {
                if (instance == null) {
                    instance = new SdkContext(JConstants.getAppContext(context));
                }
            }
        }
        return instance;
    }
}
