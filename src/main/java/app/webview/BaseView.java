/*
 * Base class for a page view hosted by an Activity. Subclasses supply loading, Back handling and
 * teardown, and this class keeps the Activity so it can read the window flags.
 */
package app.webview;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A screen-filling view of an SDK page, shown by its Activity.
 */
public abstract class BaseView extends FrameLayout {
    /**
     * Package-private, so subclasses in app.webview can reach the host Activity directly.
     */
    Activity activity;

    public BaseView(Activity activity, String foregroundColor) {
        super(activity);
        this.activity = activity;
    }

    /** Whether the Activity's window hides the status bar (then the pages show no title bar). */
    public boolean isFullscreen() {
        // Tests the FLAG_FULLSCREEN bit in the window's current flags, so later changes to the
        // window are reflected.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public abstract void onDestroy();

    public abstract boolean onBackPressed();

    public abstract void loadUrl(String url);

    /** Drops the history, so that Back does not return to the pages before. */
    public static void clearWebView(WebView webView) {
        // A null view is ignored.
        if (webView != null) {
            webView.clearHistory();
        }
    }
}
