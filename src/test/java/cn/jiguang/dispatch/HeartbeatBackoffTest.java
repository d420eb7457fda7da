/*
 * Checks HeartbeatManager's interval arithmetic. After the server enables its interval, an
 * unreadable value becomes 15 s, and the alarm delay and next interval follow from it. Each
 * increaseBackoff doubles the interval until it reaches JConstants.DEFAULT_HEARTBEAT_INTERVAL, and
 * resetBackoff returns it to 15 s.
 */
package cn.jiguang.dispatch;

import static org.junit.Assert.assertEquals;

import cn.jiguang.internal.JConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The heartbeat interval the server sets, doubled while heartbeats go unanswered, capped at the default. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatBackoffTest {

    @Test
    public void serverIntervalDoublesUpToTheDefaultAndResets() throws Exception {
        HeartbeatManager heartbeat = HeartbeatManager.getInstance();
        // the server turns its interval on; a value it can't read counts as the 15 s minimum
        heartbeat.updateHeartbeatConfig(new JSONObject().put("", true));
        assertEquals(15, heartbeat.getHeartbeatInterval());
        // 20 and 30 are the values the manager derives from the 15 s interval for the alarm and
        // the following heartbeat.
        assertEquals(20, heartbeat.getAlarmDelay());
        assertEquals(30, heartbeat.getNextHeartbeatInterval());

        heartbeat.increaseBackoff();
        assertEquals(30, heartbeat.getHeartbeatInterval());
        heartbeat.increaseBackoff();
        heartbeat.increaseBackoff();
        // Three doublings of 15 give 30, 60 and then 120.
        assertEquals(120, heartbeat.getHeartbeatInterval());
        heartbeat.increaseBackoff();
        // A fourth doubling would give 240, so the interval stops at the default, which must
        // therefore be no more than 240.
        assertEquals(JConstants.DEFAULT_HEARTBEAT_INTERVAL, heartbeat.getHeartbeatInterval());

        heartbeat.resetBackoff();
        assertEquals(15, heartbeat.getHeartbeatInterval());
    }
}
