/*
 * Checks that JCoreHelper.updateDy with 2 makes the core run its periodic reporters. The evidence
 * is the reporters' stored timestamp, which moves from 0 to a positive value once pending core
 * work has drained.
 */
package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.report6.PreferenceStore;
import cn.jpush.android.helper.JCoreHelper;

@RunWith(RobolectricTestRunner.class)
public class PeriodicReportersTest {

    @Test
    public void thePushApisCommand69RunsThePeriodicReporters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A zero timestamp shows that no collect step has run yet in this application.
        assertEquals(0, PreferenceStore.getTimestamp(app, ""));
        JCoreHelper.updateDy(app, 2);
        CoreStartTest.awaitCore();
        // the reporters' collect step records its time (their keys are hidden, so "")
        assertTrue(PreferenceStore.getTimestamp(app, "") > 0);
    }
}
