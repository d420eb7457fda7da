/*
 * Static entry points that forward page events to whichever WebViewHelper was set last; each does
 * nothing while none is set.
 */
package cn.jpush.android.webview.bridge;

import android.webkit.WebView;

/**
 * The static methods a page reaches through {@link WebChromeHandler}; they call the current popup's helper.
 */
public class HostJsScope {
    /**
     * Volatile, so a helper set on one thread is seen by the thread that runs the prompt calls.
     */
    private static volatile WebViewHelper helper;

    public static void setWebViewHelper(WebViewHelper webViewHelper) {
        helper = webViewHelper;
    }

    /**
     * Only a case-insensitive "true" counts as loaded; null or any other text gives false.
     */
    public static void ready(WebView view, String loaded) {
        if (helper != null) {
            helper.ready(Boolean.parseBoolean(loaded));
        }
    }

    /**
     * The (WebView, String) signature is what WebChromeHandler looks up, even though neither
     * argument is read here.
     */
    public static void click(WebView view, String unused) {
        if (helper != null) {
            helper.click();
        }
    }

    public static void close(WebView view, String unused) {
        if (helper != null) {
            helper.close();
        }
    }
}
