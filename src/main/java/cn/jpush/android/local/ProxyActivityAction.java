/*
 * An activity's onCreate work, run by PushActivity and PopWinActivity after their own
 * super.onCreate.
 */
package cn.jpush.android.local;

import android.app.Activity;
import android.os.Bundle;

/** What a push activity hands its work on to. */
public abstract class ProxyActivityAction {
    public abstract void onCreate(Activity activity, Bundle savedInstanceState);
}
