/*
 * Follows startup from the launcher activity to the hall: the launcher shows a loading dialog and
 * starts the hall's MainActivity, which the test then builds from that intent. The hall must hold
 * a ZpWebView that has loaded AppBootstrap's start URL and carries the JavaScript interface. The
 * hall's own loading dialog stays up until the page reports it has finished, which the test
 * triggers through the page's WebViewClient.
 */
package com.prinenia.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garratia.control.MainActivity;
import com.prinenia.hall.activity.JavascriptInterface;
import com.prinenia.hall.web.ZpWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.core.AppBootstrap;
import app.webview.LoadingManager;

/**
 * Two classes named MainActivity take part: the launcher's is imported and the hall's is always
 * written with its full name.
 */
@RunWith(RobolectricTestRunner.class)
public class HallStartTest {

    @Test
    public void launcherShowsLoadingAndOpensTheHallWhichLoadsTheStartPage() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the launcher posts after create, which shows the dialog and starts
        // the hall.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingManager.LoadingDialog);
        assertTrue(loading.isShowing());

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(com.prinenia.hall.activity.MainActivity.class.getName(), next.getComponent().getClassName());

        com.prinenia.hall.activity.MainActivity hall = Robolectric.buildActivity(com.prinenia.hall.activity.MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) ((ViewGroup) hall.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page instanceof ZpWebView);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(AppBootstrap.getUrl(), shadow.getLastLoadedUrl());
        assertNotNull((JavascriptInterface) shadow.getJavascriptInterface(com.prinenia.hall.activity.OtherWebActivity.JS_INTERFACE_NAME));
        // The latest dialog is now the hall's own loading dialog, not the launcher's.
        Dialog hallLoading = ShadowDialog.getLatestDialog();
        assertTrue(hallLoading.isShowing());

        // the page has loaded: the loading dialog goes
        shadow.getWebViewClient().onPageFinished(page, AppBootstrap.getUrl());
        // Idling lets the dismissal posted after the page finished run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hallLoading.isShowing());
    }
}
