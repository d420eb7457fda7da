/*
 * Checks EventRuleManager's gating before and after a server rule arrives. With no rules, only
 * core events such as 2001 pass. Once a rule for 1201 is added, its group 1200 carries the rule's
 * delay and count limit, unruled ids are refused except 1800, and the ruled event itself is still
 * refused without a time window. reset() at both ends keeps the singleton's state from leaking
 * between tests.
 */
package cn.jiguang.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jiguang.config4.ConfigItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The per-event gates the server's rules set. */
@RunWith(RobolectricTestRunner.class)
public class EventRuleGateTest {

    /**
     * Builds an enabled rule, with the delay given in seconds; getDelayMillis reads it back in
     * milliseconds, so 5 becomes 5000.
     */
    private static ConfigItem rule(int eventId, int delaySeconds, int countLimit) {
        ConfigItem item = new ConfigItem();
        item.setEventId(eventId);
        item.setEnabled(true);
        item.setDelaySeconds(delaySeconds);
        item.setCountLimit(countLimit);
        return item;
    }

    @Test
    public void withoutRulesOnlyCoreEventsPassAndRulesGateByEventAndGroup() {
        EventRuleManager rules = EventRuleManager.getInstance();
        rules.reset();
        assertTrue(rules.isAllowed(2001));
        // 2004 is refused while 2001 passes, so not every 2xxx id counts as a core event.
        assertFalse(rules.isAllowed(2004));
        assertFalse(rules.isAllowed(1201));

        rules.addConfig(rule(1201, 5, 3));
        // the rule's group (1200) gets an enabled copy of it
        assertEquals(5000, rules.getDelayMillis(1200));
        assertEquals(3, rules.getCountLimit(1200));
        // An event without a rule has no delay.
        assertEquals(0, rules.getDelayMillis(2001));
        // ids the server sent no rule for are off once rules exist; 1800 always passes
        assertFalse(rules.isAllowed(2001));
        assertTrue(rules.isAllowed(1800));
        // a ruled event still needs to fall in one of the server's time windows: none here
        assertFalse(rules.isAllowed(1201));
        rules.reset();
    }
}
