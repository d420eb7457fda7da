/*
 * Opens the hall's two web activities the way the app does, through their static start(...)
 * helpers, and checks loading, registration, orientation, the Back key, file picking and closing.
 * Each test calls start from a plain host activity, takes the intent that activity recorded, and
 * builds the target activity from it. A separate WebView attached to the dispatcher plays the hall
 * page when a closing result must be seen. RxJava's computation scheduler is replaced by a test
 * clock so the float button's timeout can be advanced by hand.
 */
package com.prinenia.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prinenia.hall.activity.CommonWebActivity;
import com.prinenia.hall.activity.JavascriptInterface;
import com.prinenia.hall.activity.OtherWebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.bridge.core.dispatch.CommandDispatcher;
import app.client.core.bridge.web.WebActivityRegistry;
import app.client.core.chooser.FileChooserHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The hall's web pages: CommonWebActivity and OtherWebActivity, opened by their start(...). */
@RunWith(RobolectricTestRunner.class)
public class HallPagesTest {
    // the three extras share one hidden key here, so url, orientation and id read the same value
    private static final String URL = "https://hall.test/page";

    /**
     * A bare activity that only serves as the caller of start(...), so the intents it starts can
     * be read back.
     */
    private final Activity from = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes the next intent the host started, checks that it targets the expected class, and
     * builds that activity from it, so the extras reach the activity as they would on a device.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void hallPageLoadsConfirmsAndClosesWithAResultToThePage() throws Exception {
        // Plays the hall page: the closed page's result is evaluated on this WebView.
        WebView hallPage = new WebView(from);
        CommandDispatcher.getInstance().attach(hallPage);
        // The URL is passed as both the first and the last argument; since the extras share one
        // key, it also serves as the id the activity registers under.
        CommonWebActivity.start(from, URL, "", URL);
        CommonWebActivity activity = open(CommonWebActivity.class).get();

        // While it is open, the activity is found in the shared registry under its id.
        assertSame(activity, WebActivityRegistry.activities.get(URL));
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        // Back opens the confirm menu; its positive button closes the page
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Clicking the positive button runs the close path; idling the main looper lets posted
        // work, such as the reply to the hall page, finish.
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // The hall page receives the closed page's id, placed in an object and quoted as one JSON
        // string.
        assertEquals("(\"\"," + JSONObject.quote(new JSONObject().put("", URL).toString()) + ")",
                shadowOf(hallPage).getLastEvaluatedJavascript());
        // Closing destroys the page's WebView, clears its cache and removes the activity from the
        // registry.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertNull(WebActivityRegistry.activities.get(URL));
    }

    @Test
    public void hallPageInLandscapeLoadsOnceTheScreenHasTurned() {
        // an empty value is the (hidden) landscape orientation; the screen is still portrait
        CommonWebActivity.start(from, "", "", "");
        CommonWebActivity activity = open(CommonWebActivity.class).get();
        // Given the landscape value, the activity requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        WebView web = activity.findViewById(R.id.web_view);
        // Nothing is loaded while the screen has not yet turned.
        assertNull(shadowOf(web).getLastLoadedUrl());
        // Advancing the main looper's clock by one second runs the delayed load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void hallPageFileInputGetsThePickedFile() {
        CommonWebActivity.start(from, URL, "", URL);
        CommonWebActivity activity = open(CommonWebActivity.class).get();
        WebView web = activity.findViewById(R.id.web_view);
        // A one-slot array lets the lambda hand back the picked URIs, since a lambda can only
        // capture effectively final locals.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;

        // Returning true tells the WebView that the page's file request is taken and its callback
        // will be called.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        // The picker is launched for a result as a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://files/1");
        // The result comes back under FileChooserHelper.REQUEST_CODE, and the data URI reaches the
        // callback as a one-element array.
        activity.onActivityResult(FileChooserHelper.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }

    @Test
    public void otherPageLoadsShowsTheFloatButtonOnTimeoutAndGoesBack() {
        TestScheduler clock = new TestScheduler();
        // With the test clock as the computation scheduler, RxJava timers fire only when the test
        // advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            OtherWebActivity.start(from, URL, "", URL);
            ActivityController<OtherWebActivity> controller = open(OtherWebActivity.class);
            OtherWebActivity activity = controller.get();
            assertSame(activity, WebActivityRegistry.activities.get(URL));
            // Unlike the hall page in landscape, this page requests portrait.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

            WebView web = activity.findViewById(R.id.web_view);
            ShadowWebView shadow = shadowOf(web);
            assertEquals(URL, shadow.getLastLoadedUrl());
            assertTrue(web.getSettings().getJavaScriptEnabled());
            // The same interface class is registered under the same name as on the hall page, so
            // the page's script can call it here too.
            assertTrue(shadow.getJavascriptInterface(OtherWebActivity.JS_INTERFACE_NAME) instanceof JavascriptInterface);
            View floatButton = activity.findViewById(R.id.float_button);
            View loading = activity.findViewById(R.id.pb_loading);
            assertEquals(View.GONE, floatButton.getVisibility());
            assertEquals(View.VISIBLE, loading.getVisibility());

            // the page has not finished after 3 s: the float button shows
            shadow.getWebViewClient().onPageStarted(web, URL, null);
            // Three seconds of test time pass after the page started, with no finish reported.
            clock.advanceTimeBy(3, TimeUnit.SECONDS);
            // The timeout's result is applied on the main thread, so the looper is idled before
            // the button is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, floatButton.getVisibility());
            shadow.getWebViewClient().onPageFinished(web, URL);
            // Finishing the page hides the loading bar.
            assertEquals(View.GONE, loading.getVisibility());

            // links stay in the web view; Back goes through the history without the cache
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, URL + "/next"));
            // The new link loads in the same WebView, and shouldOverrideUrlLoading reports it
            // handled.
            assertEquals(URL + "/next", shadow.getLastLoadedUrl());
            // The shadow is told there is an earlier page, so Back steps back through the history
            // instead of closing.
            shadow.setCanGoBack(true);
            // True means the key was consumed by going back.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadow.getGoBackInvocations());
            assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());

            // a page title with the marked word: a Toast and the float button; it closes the page
            floatButton.setVisibility(View.GONE);
            shadow.getWebChromeClient().onReceivedTitle(web, "title");
            assertEquals(1, ShadowToast.shownToastCount());
            // The button was hidden just before, so its being visible now shows the title brought
            // it back.
            assertEquals(View.VISIBLE, floatButton.getVisibility());
            floatButton.performClick();
            assertTrue(activity.isFinishing());

            // Destroying the controller must destroy the page's WebView as well.
            controller.destroy();
            assertTrue(shadow.wasDestroyCalled());
        } finally {
            // Reset in finally so the test clock does not stay in place for later tests.
            RxJavaPlugins.reset();
        }
    }
}
