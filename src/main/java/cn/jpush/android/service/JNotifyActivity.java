/*
 * Passes its launch intent to JPushAction.handleNotificationIntent when an action exists, then
 * finishes in onCreate either way.
 */
package cn.jpush.android.service;

import android.app.Activity;
import android.os.Bundle;

import cn.jpush.android.local.JPushAction;

/** Receives a notification's open and dismiss intents and hands them to the push action. */
public class JNotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JPushAction action = JPushAction.get();
        if (action != null && getIntent() != null) {
            // The application context, since this activity finishes right after.
            action.handleNotificationIntent(getApplicationContext(), getIntent());
        }
        finish();
    }
}
