/*
 * Reads the push message from the activity's intent and loads its page in a new WebView that fills
 * the activity. With no message, the activity finishes.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.local.ProxyActivityAction;
import cn.jpush.android.message.PushMessage;

/** Shows a rich push message's page full screen. */
public class PushActivityAction extends ProxyActivityAction {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        PushMessage message = NotificationHelper.parseMessageFromIntent(activity, activity.getIntent());
        if (message == null) {
            activity.finish();
            return;
        }
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        String page = TextUtils.isEmpty(message.webPagePath) ? message.richUrl : "file://" + message.webPagePath;
        // With neither set, the WebView stays blank.
        if (!TextUtils.isEmpty(page)) {
            webView.loadUrl(page);
        }
    }
}
