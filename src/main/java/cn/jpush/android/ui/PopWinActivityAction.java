/*
 * Adds the no-title window feature, then runs PushActivityAction's page setup.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/** Shows a rich push message's page in a floating window (the activity's dialog theme). */
public class PopWinActivityAction extends PushActivityAction {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, which super.onCreate calls, or the
        // platform throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(activity, savedInstanceState);
    }
}
