/*
 * Finishes the browser's activity when run; onJsPrompt posts it to the UI thread.
 */
package app.webview;

public class FinishActivityRunnable implements Runnable {
    public final BrowserView browser;

    public FinishActivityRunnable(BrowserView browserView) {
        this.browser = browserView;
    }

    @Override
    public void run() {
        this.browser.activity.finish();
    }
}
