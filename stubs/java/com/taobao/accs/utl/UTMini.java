/*
 * Stand-in for the user-tracking analytics SDK that the push channel reports to (not in this build):
 * events are written to the log under the tag UTMini instead of being uploaded.
 */
package com.taobao.accs.utl;

import android.util.Log;

import java.util.Map;

public class UTMini {
    private static final UTMini instance = new UTMini();

    public static UTMini getInstance() {
        return instance;
    }

    public void commitEvent(int eventId, String name, String arg1, String arg2, String arg3, Map<?, ?> args) {
        Log.i("UTMini", name + " " + getCommitInfo(eventId, arg1, arg2, arg3, args));
    }

    public static String getCommitInfo(int eventId, String arg1, String arg2, String arg3, Map<?, ?> args) {
        return eventId + " arg1=" + arg1 + " arg2=" + arg2 + " arg3=" + arg3 + " args=" + args;
    }
}
