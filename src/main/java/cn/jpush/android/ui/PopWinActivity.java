/*
 * Asks JPushAction for its pop-up delegate and runs that delegate's onCreate. With no action or no
 * delegate, it finishes at once.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.jpush.android.local.JPushAction;
import cn.jpush.android.local.ProxyActivityAction;

/** The rich push pop-up window: hands on to the push action's pop-up delegate. */
public class PopWinActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JPushAction action = JPushAction.get();
        ProxyActivityAction delegate = action == null ? null : action.getPopWinActivity(this);
        // Finishing keeps an empty window from staying on screen.
        if (delegate == null) {
            finish();
            return;
        }
        delegate.onCreate(this, savedInstanceState);
    }
}
