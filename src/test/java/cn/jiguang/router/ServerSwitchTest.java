package cn.jiguang.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.rules.EventRuleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's report switch closes the core's command handler and the event reports while it is set. */
@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    // the switch answer's keys and "set" value are the code's hidden strings, "" here
    private static JSONObject answer(String flag) throws Exception {
        return new JSONObject().put("", new JSONObject().put("", flag));
    }

    @Test
    public void switchClosesCommandsAndEventReportsUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventRuleManager rules = EventRuleManager.getInstance();
        assertNotNull(JCoreManager.onEvent(context, "", 43, null, null));
        assertTrue(rules.isEventEnabled(2001));

        ReportManager.onResponse(context, answer(""));
        assertTrue(ReportManager.isEnabled());
        assertNull(JCoreManager.onEvent(context, "", 43, null, null));
        assertFalse(rules.isEventEnabled(2001));

        ReportManager.onResponse(context, answer("0"));
        assertFalse(ReportManager.isEnabled());
        assertNotNull(JCoreManager.onEvent(context, "", 43, null, null));
        assertTrue(rules.isEventEnabled(2001));
    }

    @Test
    public void sdkSwitchStopsTheCoreButAnswersWhetherItIsStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SwitchController.handleResponse(context, new JSONObject().put("", 1));
        assertTrue(SwitchController.checkEnabled());
        assertEquals(Boolean.TRUE, JCoreManager.onEvent(context, "", 82, null, null));
        assertNull(JCoreManager.onEvent(context, "", 43, null, null));

        SwitchController.handleResponse(context, new JSONObject().put("", 0));
        assertFalse(SwitchController.checkEnabled());
        assertNotNull(JCoreManager.onEvent(context, "", 43, null, null));
    }
}
