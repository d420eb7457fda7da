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

import java.lang.reflect.Field;

import app.core.AppBootstrap;
import meldania.app.DeepLinkInit;
import shell.link.core.callback.InstallReporter;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromTheManifestWithTheNativeLibraryAndHandsItsDataToTheBootstrap() {
        App app = (App) RuntimeEnvironment.getApplication();
        // no signing block in the host's APK: the channel is the default one
        assertEquals("", AppBootstrap.deviceInfo.optString("channel"));
        assertTrue(AppBootstrap.getRegistry().containsValue(app));
    }

    @Test
    public void launcherShowsItsLayoutAndPassesInstallDataToTheBootstrap() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(AppBootstrap.getRegistry().containsValue(activity));

        Field field = DeepLinkInit.class.getDeclaredField("listener");
        field.setAccessible(true);
        InstallReporter listener = (InstallReporter) field.get(DeepLinkInit.INSTANCE);
        listener.onData("{\"\":{\"code\":7}}");
        assertEquals(7, AppBootstrap.deviceInfo.getJSONObject("").getInt("code"));
        // data that is not JSON still reaches the bootstrap, as an empty object
        listener.onData("not json");
        assertEquals(0, AppBootstrap.deviceInfo.getJSONObject("").length());
        // no data: nothing is passed on
        AppBootstrap.deviceInfo.put("", new JSONObject().put("kept", true));
        listener.onData("");
        assertTrue(AppBootstrap.deviceInfo.getJSONObject("").getBoolean("kept"));
    }
}
