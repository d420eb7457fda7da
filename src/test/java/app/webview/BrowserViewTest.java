/*
 * Builds a real Activity with Robolectric and a BrowserView over it, then drives the inner WebView
 * through its WebViewClient shadow, checking reload counts, started intents, the retry button and
 * dialogs. The BrowserView's first child is the WebContainer that holds the WebView and the retry
 * button.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import analytics.tracker.SessionTracker;

/** The SDK's in-app page: its bridge URLs, errors and retry, SSL refusal and Back. */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewTest {

    /**
     * Each test gets a new Activity and BrowserView, because JUnit creates a new instance for
     * every test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrowserView browser = new BrowserView(activity, SessionTracker.getInstance(), "");

    private WebContainer page() {
        return (WebContainer) browser.getChildAt(0);
    }

    @Test
    public void bridgeUrlsAreHandledInsideAndErrorsOfferARetry() {
        activity.setContentView(browser);
        WebView web = page().getWebView();
        ShadowWebView shadow = shadowOf(web);

        // every hidden prefix and key reads "" here: a URL whose action is empty reloads the page
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://sdk.test/x?="));
        // One reload proves the view handled the URL itself instead of letting the WebView load
        // it.
        assertEquals(1, shadow.getReloadInvocations());

        // an intent: URL opens the app it names as a browser would: only a browsable activity
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // Only the next started intent is checked, for the browsable category that limits it to
        // activities a browser could open.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));

        // a failed load: the page is replaced and the retry button shows; retry reloads and hides it
        shadow.getWebViewClient().onReceivedError(web, -2, "down", "https://sdk.test/x");
        // A load error passed to the client marks the view as failed.
        assertTrue(browser.isLoadFailed());
        assertEquals(View.VISIBLE, page().getRefreshButton().getVisibility());
        page().getRefreshButton().performClick();
        // The reload count goes from 1 to 2, so the retry reloads exactly once.
        assertEquals(2, shadow.getReloadInvocations());
        assertEquals(View.INVISIBLE, page().getRefreshButton().getVisibility());

        // Back on the first page closes the Activity
        assertTrue(browser.onBackPressed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anSslErrorIsRefusedAndClosesThePage() {
        WebView web = page().getWebView();
        boolean[] cancelled = {false};
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The handler only records cancel; a null SslError is passed and accepted.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        // Idling the main looper lets the posted dialog appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing closes until the dialog is answered.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button cancels the SSL load and finishes the Activity.
        assertTrue(cancelled[0]);
        assertTrue(activity.isFinishing());
    }
}
