package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log.Logger;

@RunWith(RobolectricTestRunner.class)
public class CoreLogAndSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    @After
    public void restore() {
        JConstants.DEBUG_MODE = false;
    }

    private static boolean logged(int level, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLogFacadesPrintErrorsAndDebugOnlyInDebugMode() {
        Logger.error("T", "core-error");
        cn.jiguang.log2.Logger2.error("T", "api-error");
        cn.jiguang.log.Logger2.error("T", "event-error");
        Logger.debug("T", "quiet");
        assertTrue(logged(Log.ERROR, "core-error"));
        assertTrue(logged(Log.ERROR, "api-error"));
        assertTrue(logged(Log.ERROR, "event-error"));
        assertFalse(logged(Log.DEBUG, "quiet"));
        JConstants.DEBUG_MODE = true;
        cn.jiguang.log3.Logger2.debug2("T", "loud");
        assertTrue(logged(Log.DEBUG, "loud"));
    }

    @Test
    public void settingsWrittenOnTheMainThreadAreStoredByAWorker() throws Exception {
        PreferenceStore.putAll(app, new ConfigItem<>("core_test", "count", 0).setValue(5));
        assertEquals(Integer.valueOf(0), PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", 0)));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        CoreStartTest.awaitCore();
        assertEquals(Integer.valueOf(5), PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", 0)));
        // a value of another type under the key gives the item's default
        assertEquals("x", PreferenceStore.getValue(app, new ConfigItem<>("core_test", "count", "x")));
    }
}
