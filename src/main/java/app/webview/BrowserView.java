/*
 * Hosts an activity's web pages in a stack of WebContainer views and serves as the chrome, client
 * and event proxy for each one. The constructor builds a root container. Opening a URL pushes the
 * current container onto webViewStack and slides a new one in from the right. Going back either
 * walks page history, pops the stack with a slide-out, or finishes the activity. URLs beginning
 * with BRIDGE_PREFIX are never loaded; handleBridgeUrl and dispatchAction turn them into commands
 * that change the title, buttons or stack, or record a LaunchResult and finish. While a slide
 * runs, transitioning blocks touches and back-driven finishing, and the animation listeners clear
 * it.
 */
package app.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import app.session.LaunchResult;
import app.session.ValueResolver;
import app.logging.EventLogger;
import app.strings.StringDecoder;
import analytics.tracker.SessionTracker;
import app.util.AppContext;

import java.util.Map;

import org.json.JSONObject;

public class BrowserView extends BaseView implements WebContainer.ChromeProxy, WebContainer.ClientProxy, WebContainer.EventProxy {

    public static final String BRIDGE_PREFIX = StringDecoder.decode("");
    public static final String DISPATCH_PREFIX = StringDecoder.decode("");
    public static final String EXEC_PREFIX = StringDecoder.decode("");
    public static final String CLOSE_PREFIX = StringDecoder.decode("");
    public static final String RELOAD_PREFIX = StringDecoder.decode("");
    public static final String VISIBILITY_PREFIX = StringDecoder.decode("");
    public static final String UPDATE_PREFIX = StringDecoder.decode("");
    public static final String BACK_PREFIX = StringDecoder.decode("");

    private static final String BRIDGE_TOKEN = StringDecoder.decode("");
    public static final String TITLE_KEY = StringDecoder.decode("");
    public static final String BACK_ACTION = StringDecoder.decode("");
    public static final String FINISH_ACTION = StringDecoder.decode("");
    public static final String RELOAD_ACTION = StringDecoder.decode("");
    public static final String OPEN_URL_ACTION = StringDecoder.decode("");
    public static final String LOCALE_ACTION = StringDecoder.decode("");
    public static final String BACK_BUTTON_ACTION = StringDecoder.decode("");
    public static final String REFRESH_BUTTON_ACTION = StringDecoder.decode("");
    public static final String EXEC_ACTION = StringDecoder.decode("");
    public static final String FALLBACK_ACTION = StringDecoder.decode("");

    /**
     * Gives every animation callback an empty body, so subclasses override only onAnimationEnd.
     * Because this is an inner class, each subclass must be constructed with an enclosing
     * BrowserView through a qualified super call.
     */
    public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
        private AnimationListenerAdapter() {
        }

        // Lets the top-level listener subclasses reach the private constructor.
        public AnimationListenerAdapter(FinishActivityRunnable runnable) {
            // The runnable argument is ignored, and the shown callers pass null.
            this();
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }
    }

    /**
     * Passed to every WebContainer and used for logging, bridge URL parsing, and the package name
     * and version sent to pages.
     */
    private final SessionTracker host;
    /**
     * Holds the containers hidden beneath the current one, with the most recently covered on top;
     * when it is empty, the current container is the root.
     */
    private WebViewStack webViewStack;
    /**
     * Receives every bridge command and title change; pushWebView and popWebView replace it.
     */
    private WebContainer currentWebView;
    /**
     * When false, finishActivity loads a fixed URL into the current container instead of closing
     * the activity.
     */
    private boolean finishOnClose;
    /**
     * loadUrl compares this with a fixed string to choose between evaluating script and
     * navigating.
     */
    private String pageTitle;
    /**
     * Set by onReceivedError and read by onBackPressed to decide whether a back press may close
     * the page.
     */
    private boolean loadFailed;
    private boolean transitioning;

    public BrowserView(Activity activity, SessionTracker host, String foregroundColor) {
        super(activity, foregroundColor);
        this.finishOnClose = true;
        this.pageTitle = StringDecoder.decode("");
        this.transitioning = false;
        this.currentWebView = null;
        this.webViewStack = new WebViewStack();
        this.host = host;
        this.createWebView();
    }

    /**
     * Both Config flags come from !isFullscreen(). The method wires this view as all three proxies
     * and adds the container; any exception returns false instead of propagating.
     */
    private synchronized boolean createWebView() {
        try {
            final WebContainer.Config config = new WebContainer.Config(!this.isFullscreen(), !this.isFullscreen());
            (this.currentWebView = new WebContainer(this.activity, this.host, config)).setChromeProxy(this);
            this.currentWebView.setWebClientProxy(this);
            this.currentWebView.setWebEventProxy(this);
            this.addView(this.currentWebView);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Every bridge close path ends here: the completion flag is recorded in LaunchResult before
     * the activity finishes.
     */
    private synchronized void setReady(final boolean completed) {
        LaunchResult.setCompleted(completed);
        this.activity.finish();
    }

    /**
     * The new container is built first. A Throwable returns false before anything is pushed or
     * transitioning is set, so a failed push leaves no animation pending.
     */
    private synchronized boolean pushWebView(final String url, final String backgroundColor) {
        final WebContainer currentWebView = this.currentWebView;
        try {
            final WebContainer.Config config = new WebContainer.Config(!this.isFullscreen(), !this.isFullscreen());
            (this.currentWebView = new WebContainer(this.activity, this.host, config)).setChromeProxy(this);
            this.currentWebView.setWebClientProxy(this);
            this.currentWebView.setWebEventProxy(this);
            // Despite its name, backgroundColor becomes the new container's title text;
            // dispatchAction passes the payload's TITLE_KEY value here.
            if (!TextUtils.isEmpty(backgroundColor)) {
                this.currentWebView.getTitle().setText(backgroundColor);
            }
        } catch (Throwable t) {
            return false;
        }
        this.transitioning = true;
        // The covered container is kept rather than destroyed, so popWebView can restore it with
        // its history intact.
        this.webViewStack.push(currentWebView);
        final TranslateAnimation animation;
        (animation = new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f)).setDuration(400L);
        animation.setFillAfter(false);
        // The URL is loaded only when the slide ends, in LoadUrlOnEndListener, which also removes
        // the covered container and clears transitioning.
        animation.setAnimationListener(new LoadUrlOnEndListener(this, currentWebView, url));
        this.currentWebView.setAnimation(animation);
        this.addView(this.currentWebView);
        return true;
    }

    /**
     * On an empty stack this finishes the activity. Otherwise it restores the top container and
     * slides the outgoing one from 0 to one full width right. It returns true either way.
     */
    private synchronized boolean popWebView() {
        if (this.webViewStack.isEmpty()) {
            this.activity.finish();
        } else {
            this.transitioning = true;
            final WebContainer currentWebView = this.currentWebView;
            this.currentWebView = this.webViewStack.pop();
            final TranslateAnimation animation;
            (animation = new TranslateAnimation(1, 0.0f, 1, 1.0f, 1, 0.0f, 1, 0.0f)).setDuration(400L);
            animation.setFillAfter(false);
            // DestroyViewListener destroys the outgoing container and clears transitioning when
            // the animation ends.
            animation.setAnimationListener(new DestroyViewListener(this, currentWebView));
            currentWebView.setAnimation(animation);
            this.removeView(currentWebView);
            this.addView(this.currentWebView);
        }
        return true;
    }

    /**
     * Steps are tried in this order: in-page history first, then the container stack, and only
     * then closing with completed set to false.
     */
    private synchronized void goBack() {
        final WebView webView;
        if ((webView = this.currentWebView.getWebView()).canGoBack()) {
            webView.goBack();
        } else if (this.webViewStack != null && !this.webViewStack.isEmpty()) {
            this.popWebView();
        } else {
            this.setReady(false);
        }
    }

    /**
     * Does nothing when the activity or the current container is null.
     */
    private synchronized void finishActivity() {
        final Activity activity;
        final WebContainer currentWebView;
        if ((activity = this.activity) == null || (currentWebView = this.currentWebView) == null) {
            return;
        }
        if (this.finishOnClose) {
            activity.finish();
        } else {
            currentWebView.loadUrl(StringDecoder.decode(""));
        }
    }

    /**
     * Receives the URL with BRIDGE_PREFIX already removed. Prefixes are checked in this fixed
     * order and only the first match acts, so an unmatched URL does nothing. The UPDATE and
     * VISIBILITY branches also need their key present; otherwise checking falls through to later
     * prefixes.
     */
    private synchronized void handleBridgeUrl(final String url) {
        final Map<String, String> queryParams = AppContext.computeHash(this.host, url);
        if (url.startsWith(BrowserView.DISPATCH_PREFIX)) {
            // Missing query keys reach dispatchAction as null.
            this.dispatchAction(queryParams.get(StringDecoder.decode("")), queryParams.get(StringDecoder.decode("")), queryParams.get(StringDecoder.decode("")));
        } else if (url.startsWith(BrowserView.BACK_PREFIX)) {
            this.goBack();
        } else if (url.startsWith(BrowserView.UPDATE_PREFIX) && queryParams.containsKey(BrowserView.TITLE_KEY)) {
            this.currentWebView.getTitle().setText(queryParams.get(BrowserView.TITLE_KEY));
        } else if (url.startsWith(BrowserView.RELOAD_PREFIX)) {
            this.currentWebView.getWebView().reload();
        } else if (url.startsWith(BrowserView.VISIBILITY_PREFIX) && queryParams.containsKey(StringDecoder.decode(""))) {
            // The back button is shown only when the parameter equals one fixed string; any other
            // value hides it with INVISIBLE, which keeps its layout space.
            this.currentWebView.getBackButton().setVisibility(TextUtils.equals(StringDecoder.decode(""), queryParams.get(StringDecoder.decode(""))) ? View.VISIBLE : View.INVISIBLE);
        } else if (url.startsWith(BrowserView.CLOSE_PREFIX)) {
            // The result value is stored before setReady finishes; completed is true only for an
            // exact match, so a missing parameter gives false.
            LaunchResult.setResult(queryParams.get(StringDecoder.decode("")));
            this.setReady(TextUtils.equals(StringDecoder.decode(""), queryParams.get(StringDecoder.decode(""))));
        } else if (url.startsWith(BrowserView.EXEC_PREFIX)) {
            this.currentWebView.loadUrl(StringDecoder.decode(""));
        }
    }

    /**
     * The payload is parsed by AppContext.parseJsonFallback, and the first matching action wins. A
     * null action matches none, because each check calls equals on a constant.
     */
    private synchronized void dispatchAction(final String action, final String callback, final String payload) {
        final WebContainer currentWebView;
        if ((currentWebView = this.currentWebView) == null) {
            return;
        }
        final JSONObject jsonFallback = AppContext.parseJsonFallback(payload);
        // A title action without a TITLE_KEY entry falls through to the remaining checks instead
        // of returning.
        if (BrowserView.TITLE_KEY.equals(action) && jsonFallback.has(BrowserView.TITLE_KEY)) {
            currentWebView.getTitle().setText(jsonFallback.optString(BrowserView.TITLE_KEY, ""));
            return;
        }
        if (BrowserView.RELOAD_ACTION.equals(action)) {
            currentWebView.getWebView().reload();
            return;
        }
        if (BrowserView.BACK_ACTION.equals(action)) {
            this.goBack();
            return;
        }
        if (BrowserView.FINISH_ACTION.equals(action)) {
            // A missing result is stored as null, and a missing completion flag counts as false.
            LaunchResult.setResult(jsonFallback.optString(StringDecoder.decode(""), null));
            this.setReady(jsonFallback.optBoolean(StringDecoder.decode(""), false));
            return;
        }
        if (BrowserView.BACK_BUTTON_ACTION.equals(action)) {
            // A missing flag defaults to true, so the button stays visible unless the payload
            // explicitly turns it off.
            currentWebView.getBackButton().setVisibility(jsonFallback.optBoolean(StringDecoder.decode(""), true) ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (BrowserView.REFRESH_BUTTON_ACTION.equals(action)) {
            currentWebView.getRefreshButton().setVisibility(jsonFallback.optBoolean(StringDecoder.decode(""), true) ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // Opens a new container only when the payload holds a string under the checked key; the
        // title defaults to the empty string.
        if (BrowserView.OPEN_URL_ACTION.equals(action) && jsonFallback.optString(StringDecoder.decode(""), null) != null) {
            this.pushWebView(jsonFallback.optString(StringDecoder.decode("")), jsonFallback.optString(BrowserView.TITLE_KEY, ""));
            return;
        }
        // Builds a JSON object from one fixed entry, the host package name and the app version,
        // then loads a formatted string containing the callback name and that JSON with one fixed
        // substring removed.
        if (BrowserView.EXEC_ACTION.equals(action)) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(StringDecoder.decode(""), StringDecoder.decode(""));
                jsonObject.put(StringDecoder.decode(""), this.host.getPackageName());
                jsonObject.put(StringDecoder.decode(""), this.host.getAppVersion());
            } catch (Throwable t) {
                // If a put throws, the error is logged and the entries already added are still
                // sent.
                EventLogger.logError(this.host, StringDecoder.decode(""), StringDecoder.decode(""), t);
            }
            currentWebView.loadUrl(String.format(StringDecoder.decode(""), callback, jsonObject.toString().replace(StringDecoder.decode(""), "")));
        }
    }

    @Override
    public synchronized void onDestroy() {
        this.currentWebView.destroy();
        this.webViewStack.clear();
    }

    /**
     * title goes to the current container's label, while pageTitle only steers loadUrl.
     */
    public synchronized void setLabels(final String title, final String pageTitle, final boolean finishOnClose) {
        this.pageTitle = pageTitle;
        this.currentWebView.getTitle().setText(title);
        this.finishOnClose = finishOnClose;
    }

    public boolean isLoadFailed() {
        return this.loadFailed;
    }

    @Override
    public synchronized boolean shouldOverrideUrlLoading(final WebContainer webContainer, final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final Activity activity;
        if ((activity = this.activity) == null) {
            return true;
        }
        if (AppContext.openLaunchUrl(this.host, url, activity)) {
            return true;
        }
        if (url.startsWith(BrowserView.BRIDGE_PREFIX)) {
            this.handleBridgeUrl(url.substring(BrowserView.BRIDGE_PREFIX.length()));
        } else if (TextUtils.equals(url, StringDecoder.decode(""))) {
            this.setReady(false);
        } else if (!url.startsWith(StringDecoder.decode("")) && !url.startsWith(StringDecoder.decode(""))) {
            // URLs matching neither in-app prefix go to another app through an intent with a fixed
            // action; a failure, such as no handler, is logged and the URL is still consumed.
            try {
                final Intent intent = new Intent();
                intent.setAction(StringDecoder.decode(""));
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Throwable t) {
                EventLogger.logThrowable(this.host, StringDecoder.decode(""), t);
            }
        } else {
            // Loads into the current container rather than the container that raised the callback.
            this.currentWebView.loadUrl(url);
        }
        return true;
    }

    @Override
    public synchronized boolean onBackPressed() {
        if (this.activity == null) {
            return true;
        }
        if (this.isFullscreen()) {
            final WebContainer currentWebView = this.currentWebView;
            if (currentWebView != null && currentWebView.getWebView() != null) {
                if (currentWebView.getWebView().canGoBack()) {
                    // When history exists and no load error has been seen, the press is swallowed:
                    // the page neither navigates back nor closes.
                    if (!this.isLoadFailed()) {
                        return true;
                    }
                    // After a load error, the result records the primary ValueResolver source's
                    // key and value with an empty third field.
                    final ValueResolver of = ValueResolver.of(ValueResolver.Source.primary());
                    LaunchResult.setResult(LaunchResult.formatEntry(of.getKey(), of.getValue(), ""));
                } else {
                    // With no history to go back to, the default description is recorded before
                    // finishing.
                    LaunchResult.setResult(LaunchResult.describeDefault());
                }
                this.activity.finish();
                return true;
            }
            this.activity.finish();
            return true;
        } else {
            if (!this.transitioning) {
                this.finishActivity();
            }
            return true;
        }
    }

    @Override
    public synchronized boolean onPageStarted(final WebContainer webContainer, final String url) {
        EventLogger.logInfo(this.host, StringDecoder.decode(""), StringDecoder.decode(""), SystemClock.elapsedRealtime() + StringDecoder.decode("") + AppContext.formatAuthorityPath(url));
        return false;
    }

    @Override
    public synchronized void onPageRetry(final WebContainer webContainer) {
        webContainer.getWebView().reload();
        webContainer.getRefreshButton().setVisibility(View.INVISIBLE);
    }

    @Override
    public synchronized void loadUrl(final String url) {
        if (StringDecoder.decode("").equals(this.pageTitle)) {
            this.currentWebView.evaluate(url, null);
        } else {
            this.currentWebView.loadUrl(url);
        }
        BaseView.clearWebView(this.currentWebView.getWebView());
    }

    @Override
    public synchronized boolean onReceivedSslError(final WebContainer webContainer, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        final Activity activity;
        if ((activity = this.activity) == null) {
            return true;
        }
        EventLogger.logWarning(this.host, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") + sslError);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.show(activity, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        sslErrorHandler.cancel();
                        EventLogger.logWarning(BrowserView.getHost(BrowserView.this), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
                        LaunchResult.setResult(LaunchResult.describeDefault());
                        activity.finish();
                    }
                }, null, null);
            }
        });
        return true;
    }

    @Override
    public synchronized boolean onLoadFailedWithRetry(final WebContainer webContainer, final String url) {
        EventLogger.logInfo(this.host, StringDecoder.decode(""), StringDecoder.decode(""), SystemClock.elapsedRealtime() + StringDecoder.decode("") + AppContext.formatAuthorityPath(url));
        webContainer.loadUrl(StringDecoder.decode(""));
        webContainer.getRefreshButton().setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public synchronized boolean onJsPrompt(final WebContainer webContainer, final String url, final String message, final String defaultValue, final JsPromptResult jsPromptResult) {
        if (message.startsWith(StringDecoder.decode("")) && message.contains(BrowserView.BRIDGE_TOKEN)) {
            final FinishActivityRunnable finishRunnable = new FinishActivityRunnable(this);
            this.activity.runOnUiThread(finishRunnable);
        }
        jsPromptResult.cancel();
        return true;
    }

    @Override
    public synchronized boolean onReceivedError(final WebContainer webContainer, final int errorCode, final String description, final String failingUrl) {
        this.loadFailed = true;
        EventLogger.logWarning(this.host, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") + failingUrl);
        webContainer.getRefreshButton().setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public synchronized void onReceivedTitle(final WebContainer webContainer, final String title) {
        if (!title.startsWith(StringDecoder.decode("")) && !webContainer.getUrl().endsWith(title)) {
            this.currentWebView.getTitle().setText(title);
        }
    }

    @Override
    public synchronized void onCloseWindow(final WebContainer webContainer) {
        this.finishActivity();
    }

    @Override
    public synchronized boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        return this.transitioning || super.onInterceptTouchEvent(motionEvent);
    }

    /**
     * These accessors let the listener classes in this package read and set private state.
     */
    public static WebContainer getCurrentWebView(BrowserView browserView) {
        return browserView.currentWebView;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setTransitioning(BrowserView browserView, boolean transitioning) {
        return browserView.transitioning = transitioning;
    }

    public static SessionTracker getHost(BrowserView browserView) {
        return browserView.host;
    }
}
