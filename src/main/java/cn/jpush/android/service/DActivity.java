/*
 * Finishes in onCreate, so it shows nothing and leaves at once.
 */
package cn.jpush.android.service;

import android.app.Activity;
import android.os.Bundle;

/** The SDK's wake activity, switched by config2/ComponentManager: it closes at once. */
public class DActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Torn down right after super.onCreate, before any content is set.
        finish();
    }
}
