/*
 * Receives a popup page's ready, click and close events and hands each one, with the popup's
 * message, to the in-app or message dispatcher.
 */
package cn.jpush.android.webview.bridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.jpush.android.dispatch.MessageDispatcher;
import cn.jpush.android.inapp.InAppManager;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.message.PushMessage;

/**
 * What an in-app popup's page calls: it tells when it is ready, tapped or closed.
 */
public class WebViewHelper {
    private final Context context;
    private final PushMessage message;

    public WebViewHelper(Activity activity, PushMessage message) {
        // Always holds an application context, falling back to JPushConstants.mApplicationContext
        // when no activity is given, so the helper does not keep the activity alive.
        this.context = activity != null ? activity.getApplicationContext() : JPushConstants.mApplicationContext;
        this.message = message;
    }

    /** The page has loaded: the popup is shown in the current activity, or dropped when it failed. */
    @JavascriptInterface
    public void ready(boolean loaded) {
        InAppManager.getInstance().dismiss(context, message, loaded);
    }

    @JavascriptInterface
    public void click() {
        // A tap hands the message to InAppManager for dispatch.
        InAppManager.getInstance().dispatchMessage(context, message);
    }

    @JavascriptInterface
    public void close() {
        // Closing passes the message to MessageDispatcher with the code 1003.
        MessageDispatcher.getInstance().scheduleMessage(context, message, 1003);
    }
}
