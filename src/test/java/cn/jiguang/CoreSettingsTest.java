/*
 * Checks that a setting written with PreferenceStore.putAll is not readable at once, only after
 * the main looper has run its queued work and the core's pending tasks have drained. It also
 * checks that reading the same key through an item whose default has another type returns that
 * default.
 */
package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

    @Test
    public void settingsWrittenOnTheMainThreadAreStoredByAWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.putAll(app, new ConfigItem<>("core_test", "count", 0).setValue(5));
        // Right after putAll the store still returns the default 0, which shows the write is
        // deferred.
        assertEquals(Integer.valueOf(0), PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", 0)));
        // Advancing the main looper by 200 ms releases the queued write, and awaitCore then waits
        // for the background task that stores it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        CoreStartTest.awaitCore();
        assertEquals(Integer.valueOf(5), PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", 0)));
        // a value of another type under the key gives the item's default
        assertEquals("x", PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", "x")));
    }
}
