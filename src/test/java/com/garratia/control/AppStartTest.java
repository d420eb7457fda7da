/*
 * Checks how App and MainActivity start, using AppBootstrap's static state. The Application
 * registers itself. MainActivity reads install data from the system property
 * meldania.app.install.data and passes it into deviceInfo. launchWithInstallData sets the property
 * only for the duration of one launch, so each launch sees only its own data.
 */
package com.garratia.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppBootstrap;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromTheManifestWithTheNativeLibraryAndHandsItsDataToTheBootstrap() {
        App app = (App) RuntimeEnvironment.getApplication();
        // no signing block in the host's APK: the channel is the default one
        assertEquals("", AppBootstrap.deviceInfo.optString("channel"));
        // Robolectric creates App from the manifest before the test runs, so its registration
        // happened at start-up.
        assertTrue(AppBootstrap.getRegistry().containsValue(app));
    }

    @Test
    public void launcherShowsItsLayoutAndPassesInstallDataToTheBootstrap() throws Exception {
        MainActivity activity = launchWithInstallData("{\"\":{\"code\":7}}");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(AppBootstrap.getRegistry().containsValue(activity));
        assertEquals(7, AppBootstrap.deviceInfo.getJSONObject("").getInt("code"));
        // data that is not JSON still reaches the bootstrap, as an empty object
        launchWithInstallData("not json");
        // Data that does not parse replaces the earlier object with an empty one, so its length is
        // 0.
        assertEquals(0, AppBootstrap.deviceInfo.getJSONObject("").length());
        // no data: nothing is passed on
        AppBootstrap.deviceInfo.put("", new JSONObject().put("kept", true));
        launchWithInstallData("");
        assertTrue(AppBootstrap.deviceInfo.getJSONObject("").getBoolean("kept"));
    }

    private static MainActivity launchWithInstallData(String data) {
        // The finally clears the property even if the launch throws, so a later launch cannot read
        // stale data.
        System.setProperty("meldania.app.install.data", data);
        try {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            System.clearProperty("meldania.app.install.data");
        }
    }
}
