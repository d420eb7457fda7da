/*
 * Tests the in-app banner flow under Robolectric. Messages that arrive while the app is in the
 * background are cached and taken again when it returns to the foreground. A banner is added as a
 * WebView over the current activity only after its page reports ready within ten seconds.
 * Foreground state is faked with a single ActivityManager process entry for this app, and the main
 * looper is idled for set durations so posted work and timeouts run. Two tests check how
 * PushMessage is read from JSON and written back.
 */
package cn.jpush.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.jpush.android.dispatch.MessageDispatcher;
import cn.jpush.android.lifecycle.ActivityTracker;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.storage.MessageCache;
import cn.jpush.android.webview.bridge.HostJsScope;

@RunWith(RobolectricTestRunner.class)
public class InAppBannerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static context is set before every test so the code under test runs against the test
        // application.
        JPushConstants.mApplicationContext = app;
    }

    /**
     * Makes ActivityManager report this app's process, by package and pid, as either foreground or
     * cached; only the importance differs between the two.
     */
    private void foreground(boolean inForeground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = inForeground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The app in the foreground with a current activity; returns that activity's window manager. */
    private WindowManager overCurrentActivity() {
        foreground(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the activity through ActivityTracker makes it the current activity that the
        // banner is laid over.
        new ActivityTracker().onActivityResumed(activity);
        // the window service's name is hidden; the host answers it with the activity's window manager
        ShadowContextImpl base = Shadow.extract(activity.getBaseContext());
        base.setSystemService("", activity.getWindowManager());
        return activity.getWindowManager();
    }

    /**
     * Only msgId is set; the tests that show a banner add the page URL themselves.
     */
    private static PushMessage banner(String id) {
        PushMessage message = new PushMessage();
        message.msgId = id;
        return message;
    }

    @Test
    public void aBannerThatArrivesInTheBackgroundIsQueuedAndTakenOnReturn() {
        foreground(false);
        // The cache may already hold entries from earlier tests, so the assertions compare against
        // this starting count, not against zero.
        int queued = MessageCache.getCachedCount(app);
        MessageDispatcher.getInstance().dispatch(app, banner("queued-1"));
        // In the background the message is cached rather than shown, raising the count by one.
        assertEquals(queued + 1, MessageCache.getCachedCount(app));

        foreground(true);
        // Back in the foreground, refresh takes the queued message out of the cache, returning the
        // count to its starting value.
        MessageDispatcher.getInstance().refresh(app);
        assertEquals(queued, MessageCache.getCachedCount(app));
    }

    @Test
    public void aLoadedBannerIsShownOverTheCurrentActivityWhenItsPageIsReady() {
        WindowManager windowManager = overCurrentActivity();

        PushMessage message = banner("shown-1");
        message.popupColor = "file:///banner.html"; // the template that ResourceCache fetched
        InAppManager.getInstance().show(app, message);
        HostJsScope.ready(null, "true"); // the page reports that it has loaded
        // Three seconds of main-looper time let the posted work that adds the overlay run, well
        // within the ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        View overlay = null;
        // The last WebView among the window manager's views is taken as the banner overlay.
        for (View view : windows.getViews()) {
            if (view instanceof android.webkit.WebView) {
                overlay = view;
            }
        }
        assertEquals("file:///banner.html", shadowOf((android.webkit.WebView) overlay).getLastLoadedUrl());

        // the page's close button takes the banner off the screen
        HostJsScope.close(null, null);
        // Idling runs any removal posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!windows.getViews().contains(overlay));
    }

    @Test
    public void aBannerWhosePageDoesNotGetReadyWithinTenSecondsIsDropped() {
        WindowManager windowManager = overCurrentActivity();

        PushMessage message = banner("late-1");
        message.popupColor = "file:///late.html";
        InAppManager.getInstance().show(app, message);
        // Eleven seconds passes the ten-second readiness limit, so the banner is dropped before
        // the page reports ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        HostJsScope.ready(null, "true"); // too late
        // The late ready call must not bring the banner back; three more seconds give any posted
        // work the chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // No WebView may remain among the window manager's views.
        for (View view : windows.getViews()) {
            assertTrue(!(view instanceof android.webkit.WebView));
        }
    }

    @Test
    public void aStoredBannersMillisecondTimestampIsReadWhole() {
        // every stored field's key is the hidden "": the one value stands for the in-app timestamp
        assertEquals(1765000000000L, PushMessage.fromJson("{\"\":1765000000000}").inAppTimestamp);
    }

    @Test
    public void aStoredMessageWithoutItsSizesIsStoredAgain() {
        // Reading an empty object leaves every field at its default; the test passes if writing
        // such a message back still yields a JSON object.
        assertTrue(PushMessage.fromJson("{}").toJsonString().startsWith("{"));
    }
}
