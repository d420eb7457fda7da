/*
 * Completes a push when the slide-in animation ends: removes the covered container from the
 * layout, loads the pending URL and clears transitioning.
 */
package app.webview;

import android.view.animation.Animation;

public class LoadUrlOnEndListener extends BrowserView.AnimationListenerAdapter {
    public final WebContainer view;
    public final String url;
    public final BrowserView browser;

    public LoadUrlOnEndListener(BrowserView browserView, WebContainer webContainer, String url) {
        browserView.super(null);
        this.browser = browserView;
        this.view = webContainer;
        this.url = url;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.browser.removeView(this.view);
        // The current container is read at animation end, not captured at construction, so it is
        // the container that was pushed.
        BrowserView.getCurrentWebView(this.browser).loadUrl(this.url);
        BrowserView.setTransitioning(this.browser, false);
    }
}
