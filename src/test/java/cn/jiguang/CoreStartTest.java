/*
 * Drives the core's start path under Robolectric and judges each outcome by the last InitStatus
 * line in ShadowLog and by the statics SdkBootstrap sets. Before every test, resetCore first
 * drains pending core work, then clears those statics, the action gate, the log and DataShare's
 * binding flag. Each test then starts the core through AppBootstrap.init, SdkBootstrap.postAction
 * or dispatchAction, waits for the core with awaitCore and reads the status. The cases are a
 * missing key (10003), a foreign key (10002), the app's own key (2001), a closed action gate and
 * an action routed through JCommonService. Other test classes also reuse awaitCore.
 */
package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import app.core.AppBootstrap;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.router.ServiceDispatcher;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.tasks.TaskExecutor;
import cn.jpush.android.service.DataShare;
import cn.jpush.android.service.JCommonService;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {

    /**
     * The app's own key in these tests. Tests assign it to JConstants.APP_KEY and also post it as
     * the action's key.
     */
    static final String KEY = "0123456789abcdef01234567";
    private Application app;

    /** The core keeps its start in statics; each test starts it again. */
    @Before
    public void resetCore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Draining first lets tasks left over from an earlier test finish before the statics are
        // cleared, so they cannot log a status or set a result into this test.
        awaitCore();
        SdkBootstrap.initResult = null;
        SdkBootstrap.startResult = null;
        JConstants.isCallInit.set(false);
        JConstants.APP_KEY = null;
        cn.jiguang.ca.ActionGate.setEnabled(true);
        // lastStatus reads ShadowLog, so full core logging is switched on for every test.
        JConstants.CMD_TO_PRINT_ALL_LOG = true;
        ShadowLog.clear();
        // DataShare's private static binding flag is set back to false through reflection, so the
        // first test's isBinding check reflects only its own init.
        Field binding = DataShare.class.getDeclaredField("binding");
        binding.setAccessible(true);
        binding.set(null, false);
    }

    @After
    public void quietLog() {
        // Full logging is switched off again so that later test classes do not print every core
        // log line.
        JConstants.CMD_TO_PRINT_ALL_LOG = false;
    }

    static void awaitCore() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, and stops early once
        // TaskExecutor.isPending("") is false. It returns silently on timeout, so a test with work
        // still pending fails only at its later assertions.
        for (int i = 0; i < 100 && TaskExecutor.isPending(""); i++) {
            Thread.sleep(50);
        }
    }

    /** The last init status the core logged (cn.jiguang.bm.InitStatusReporter: "InitStatus" "type T code C message"). */
    private static String lastStatus() {
        String last = "none";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).startsWith("InitStatus")) {
                // Later matches overwrite earlier ones, so the newest InitStatus line wins. For
                // example, a message "InitStatustype 0 code 10003 " yields "type 0 code 10003 ".
                // It returns "none" when no such line was logged.
                last = item.msg.substring("InitStatus".length());
            }
        }
        return last;
    }

    private static Bundle keyBundle(String key) {
        // Wraps a key as the argument bundle that postAction and dispatchAction take as their
        // third parameter.
        Bundle b = new Bundle();
        b.putString("", key);
        return b;
    }

    @Test
    public void appStartStartsAndBindsTheCoreServiceAndStopsAt10003WithoutAKey() throws Exception {
        // APP_KEY was cleared in resetCore and init passes empty strings, so the core has no key
        // and later reports 10003.
        AppBootstrap.init(app, "", "");
        ShadowApplication shadow = shadowOf(app);
        Intent started = shadow.getNextStartedService();
        assertEquals(JCommonService.class.getName(), started.getComponent().getClassName());
        assertTrue(SdkBootstrap.initResult);
        assertTrue(DataShare.isBinding());
        // The test completes the binding itself. It creates a real JCommonService, takes the
        // binder from its onBind and hands it to the first recorded connection, after which
        // DataShare holds an instance for this process.
        ServiceConnection connection = shadow.getBoundServiceConnections().get(0);
        IBinder binder = Robolectric.buildService(JCommonService.class).create().get().onBind(started);
        connection.onServiceConnected(new ComponentName(app, JCommonService.class), binder);
        assertNotNull(DataShare.getInstance(ServiceDispatcher.getProcessName(app)));
        awaitCore();
        assertEquals("type 0 code 10003 ", lastStatus());
        // A start stopped by the key check leaves startResult unset.
        assertNull(SdkBootstrap.startResult);
    }

    @Test
    public void aKeyOtherThanTheAppsOwnStopsAt10002() throws Exception {
        JConstants.APP_KEY = KEY;
        // The posted key differs from APP_KEY, so the core reports 10002 and never sets
        // startResult.
        SdkBootstrap.postAction(app, "", keyBundle("another key, 24 chars!!"));
        awaitCore();
        assertEquals("type 0 code 10002 ", lastStatus());
        assertNull(SdkBootstrap.startResult);
    }

    @Test
    public void theAppsOwnKeyPassesTheKeyChecksAndIsKept() throws Exception {
        JConstants.APP_KEY = KEY;
        SdkBootstrap.postAction(app, "", keyBundle(KEY));
        awaitCore();
        // 2001 reported, neither 10002 nor 10003; the start then needs the hidden permissions
        assertEquals("type 2001 code 1 ", lastStatus());
        // APP_KEY still holds the posted key after the start, so passing the key checks does not
        // clear or replace it.
        assertEquals(KEY, JConstants.APP_KEY);
    }

    @Test
    public void withTheActionGateClosedNoPostedActionRuns() throws Exception {
        // Event 96 with FALSE closes the ActionGate, and event 98 reads its state back as FALSE.
        // resetCore reopens the gate for the next test.
        JCoreManager.onEvent(app, null, 96, null, null, Boolean.FALSE);
        assertEquals(Boolean.FALSE, JCoreManager.onEvent(app, null, 98, null, null));
        SdkBootstrap.postAction(app, "", null);
        awaitCore();
        // "none" means no InitStatus line was logged after ShadowLog.clear in resetCore, so the
        // posted action never ran.
        assertEquals("none", lastStatus());
    }

    @Test
    public void anActionDispatchedInTheAppsProcessGoesThroughTheCoreServiceToALocalAction() throws Exception {
        SdkBootstrap.dispatchAction(app, "", keyBundle(""));
        // There are two waits because the routed action posts a further local action, which may
        // only be queued after the first drain has finished.
        awaitCore();
        awaitCore();
        // service route -> MessageRouter -> JCommonService -> command 2 -> a posted local init action
        assertEquals("type 0 code 10003 ", lastStatus());
    }
}
