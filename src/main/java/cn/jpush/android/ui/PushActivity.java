/*
 * Asks JPushAction for its page delegate and runs that delegate's onCreate. With no action or no
 * delegate, it finishes at once.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.jpush.android.local.JPushAction;
import cn.jpush.android.local.ProxyActivityAction;

/** The rich push page: hands on to the push action's page delegate. */
public class PushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JPushAction action = JPushAction.get();
        ProxyActivityAction delegate = action == null ? null : action.getPushActivity(this);
        // Finishing keeps an empty window from staying on screen.
        if (delegate == null) {
            finish();
            return;
        }
        delegate.onCreate(this, savedInstanceState);
    }
}
