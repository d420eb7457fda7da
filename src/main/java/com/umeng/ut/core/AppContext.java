/*
 * Holds one application context for the whole process, set by the first init call that has a
 * non-null context.
 */
package com.umeng.ut.core;

import android.content.Context;

/** The application context the id stack works with. */
public class AppContext {
    private static final AppContext instance = new AppContext();
    private Context context;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Later calls never replace it, so passing a different context afterwards has no effect.
     */
    public synchronized void init(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Returns null until init has run.
     */
    public Context getContext() {
        return context;
    }
}
