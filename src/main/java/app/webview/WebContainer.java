/*
 * Shows one web page under an optional title bar, with the whole layout built in code. The
 * constructor lays out the bar and the WebView and installs a WebChromeClient and a WebViewClient.
 * Those clients pass events to whichever ChromeProxy and ClientProxy is set, and fall back to the
 * default WebView behaviour while none is set. The Retry button reports to the EventProxy. Proxies
 * may be set or replaced at any time after construction, because the clients read the fields on
 * each event.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.tracker.SessionTracker;

/**
 * One page of a {@link BrowserView}: a title bar (back, title, refresh) over a web view whose
 * events go to the proxies.
 */
public class WebContainer extends LinearLayout {

    /**
     * Chosen once per page: whether the bar is laid out at all, and whether its Back button is
     * visible.
     */
    public static class Config {
        final boolean showTitleBar;
        final boolean showBackButton;

        public Config(boolean showTitleBar, boolean showBackButton) {
            this.showTitleBar = showTitleBar;
            this.showBackButton = showBackButton;
        }
    }

    /**
     * Receives WebChromeClient events with this container instead of the WebView, so a handler
     * knows which page raised them.
     */
    public interface ChromeProxy {
        boolean onJsPrompt(WebContainer container, String url, String message, String defaultValue, JsPromptResult result);

        void onReceivedTitle(WebContainer container, String title);

        void onCloseWindow(WebContainer container);
    }

    /**
     * For the boolean methods other than shouldOverrideUrlLoading, true means the proxy handled
     * the event and the default WebViewClient step is skipped. For shouldOverrideUrlLoading, true
     * stops the WebView from loading the URL.
     */
    public interface ClientProxy {
        boolean shouldOverrideUrlLoading(WebContainer container, String url);

        boolean onPageStarted(WebContainer container, String url);

        boolean onReceivedSslError(WebContainer container, SslErrorHandler handler, SslError error);

        boolean onLoadFailedWithRetry(WebContainer container, String url);

        boolean onReceivedError(WebContainer container, int errorCode, String description, String failingUrl);
    }

    /**
     * Told when the user taps the Retry button.
     */
    public interface EventProxy {
        void onPageRetry(WebContainer container);
    }

    private final WebView webView;
    private final TextView title;
    private final Button backButton;
    private final Button refreshButton;
    /**
     * The proxies stay null until set, and every callback checks for null when the event arrives.
     */
    private ChromeProxy chromeProxy;
    private ClientProxy clientProxy;
    private EventProxy eventProxy;

    @SuppressLint("SetJavaScriptEnabled")
    public WebContainer(final Activity activity, SessionTracker tracker, Config config) {
        super(activity);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(activity);
        backButton.setText("Back");
        // INVISIBLE keeps the button's space, unlike GONE, so the title stays in the same place
        // whether or not Back is shown.
        backButton.setVisibility(config.showBackButton ? VISIBLE : INVISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the Activity, so a tap is handled like the hardware Back key.
                activity.onBackPressed();
            }
        });
        title = new TextView(activity);
        refreshButton = new Button(activity);
        refreshButton.setText("Retry");
        // Starts hidden. Nothing in this class shows it, and getRefreshButton gives access to it
        // for that.
        refreshButton.setVisibility(INVISIBLE);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventProxy != null) {
                    eventProxy.onPageRetry(WebContainer.this);
                }
            }
        });
        bar.addView(backButton);
        // Width 0 with weight 1 lets the title take all the space the two buttons leave.
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(refreshButton);
        // GONE removes the bar from the layout, so the WebView fills the whole container.
        bar.setVisibility(config.showTitleBar ? VISIBLE : GONE);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        webView = new WebView(activity);
        // Turns on JavaScript, which is what the SuppressLint on the constructor covers, and DOM
        // storage for the pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // With no proxy, the default returns false and the WebView keeps its own prompt
                // handling. A proxy that returns true must confirm or cancel result itself.
                return chromeProxy != null ? chromeProxy.onJsPrompt(WebContainer.this, url, message, defaultValue, result)
                        : super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String text) {
                if (chromeProxy != null) {
                    chromeProxy.onReceivedTitle(WebContainer.this, text);
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (chromeProxy != null) {
                    chromeProxy.onCloseWindow(WebContainer.this);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no proxy this returns false, so the WebView loads every URL itself.
                return clientProxy != null && clientProxy.shouldOverrideUrlLoading(WebContainer.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A proxy that returns true replaces the default step; false, or no proxy, keeps
                // it.
                if (clientProxy == null || !clientProxy.onPageStarted(WebContainer.this, url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default onReceivedSslError cancels the load. It is skipped only when the
                // proxy says it has dealt with handler.
                if (clientProxy == null || !clientProxy.onReceivedSslError(WebContainer.this, handler, error)) {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // not handled by the proxy: the page is replaced and may be retried
                if (clientProxy != null && !clientProxy.onReceivedError(WebContainer.this, errorCode, description, failingUrl)) {
                    // With no proxy the error is ignored here, and the boolean returned by
                    // onLoadFailedWithRetry is not used.
                    clientProxy.onLoadFailedWithRetry(WebContainer.this, failingUrl);
                }
            }
        });
        // Height 0 with weight 1 gives the WebView all the height below the bar.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setChromeProxy(ChromeProxy proxy) {
        chromeProxy = proxy;
    }

    public void setWebClientProxy(ClientProxy proxy) {
        clientProxy = proxy;
    }

    public void setWebEventProxy(EventProxy proxy) {
        eventProxy = proxy;
    }

    public TextView getTitle() {
        return title;
    }

    public WebView getWebView() {
        return webView;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getRefreshButton() {
        return refreshButton;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Runs the script in the current page; the result arrives later through callback.
     */
    public void evaluate(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public String getUrl() {
        String url = webView.getUrl();
        // The WebView gives null before any page has loaded, which is turned into an empty string
        // so callers can compare without a null check.
        return url == null ? "" : url;
    }

    public void destroy() {
        // The WebView is removed from the layout before it is destroyed, so the view tree never
        // holds a destroyed view. The container must not be used after this.
        removeView(webView);
        webView.destroy();
    }
}
