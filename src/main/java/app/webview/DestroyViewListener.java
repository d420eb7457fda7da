/*
 * Destroys a container once its slide-out animation ends and clears the browser's transitioning
 * flag, so touches and back presses work again; popWebView attaches it to the outgoing container.
 */
package app.webview;

import android.view.animation.Animation;

public class DestroyViewListener extends BrowserView.AnimationListenerAdapter {
    public final WebContainer view;
    public final BrowserView browser;

    public DestroyViewListener(BrowserView browserView, WebContainer webContainer) {
        browserView.super(null);
        this.browser = browserView;
        this.view = webContainer;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.destroy();
        BrowserView.setTransitioning(this.browser, false);
    }
}
