/*
 * Checks the push API paths that run without a network. Tag calls are covered three ways: failing
 * validation at once, waiting for a receipt delivered through TagAliasAction.dispatchReceipt, and
 * timing out. The remaining tests cover the hall receiver turning a registration into a page
 * command, duplicate and foreign-package filtering in MessageDispatcher, JNotifyActivity falling
 * back to MainActivity, and the cap on notifications kept in BadgeQueue. Results reach the test
 * through the codes list that callback fills, and through Robolectric shadows, with main-looper
 * work run by idle() before asserting. Singletons such as TagAliasCallbackManager and BadgeQueue
 * keep state across tests, so the tests find entries by their own callback or drain the queue
 * first.
 */
package cn.jpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.aa.TagAliasCallbackManager;
import cn.jpush.android.api.CallBackParams;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.channel.BadgeQueue;
import cn.jpush.android.channel.NotificationHelper;
import cn.jpush.android.message.MessageDispatcher;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.channel.NotificationRecords;
import cn.jpush.android.operate.TagAliasAction;
import cn.jpush.android.service.JNotifyActivity;

import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;
import com.garratia.control.MainActivity;
import com.prinenia.hall.receiver.JPushReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushApiTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects every result code passed to callback, in call order. Comparing it to a whole list
     * checks both the value and the number of calls.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final TagAliasCallback callback = (code, alias, tags) -> codes.add(code);

    @Test
    public void setTagsRejectsInvalidTagsAtOnce() {
        // "1.0" fails tag validation, so setTags answers INVALID_TAGS synchronously, before any
        // request is queued.
        Set<String> tags = new HashSet<>(Collections.singleton("1.0"));
        JPushInterface.setTags(app, tags, callback);
        assertEquals(Collections.singletonList(JPushInterface.ErrorCode.INVALID_TAGS), codes);
    }

    @Test
    public void setTagsWaitsForTheServersReceiptAndHandsItToTheCallback() {
        JPushInterface.setTags(app, new HashSet<>(), callback);
        long sequence = -1;
        // The manager may still hold callbacks from earlier tests, so the sequence is found by
        // matching this test's callback by identity. If nothing matches, sequence stays -1.
        for (java.util.Map.Entry<Long, CallBackParams> e : TagAliasCallbackManager.getInstance().getCallbacks().entrySet()) {
            if (e.getValue().tagAliasCallBack == callback) {
                sequence = e.getKey();
            }
        }
        assertTrue(codes.isEmpty());

        // the server's answer (cmd 10) reaches the receipt, which broadcasts it to the TagAliasReceiver
        TagAliasAction.dispatchReceipt(app, "{\"\":" + sequence + "}", 0, sequence, 0);
        // The receipt carries the sequence found above, which is how it reaches this test's
        // callback. Because the result travels as a broadcast, the callback runs only once the
        // main looper processes it, and its entry is then removed from the manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(0), codes);
        assertFalse(TagAliasCallbackManager.getInstance().getCallbacks().containsKey(sequence));
    }

    @Test
    public void anUnansweredTagCallTimesOutWith6002OnTheNextCall() {
        JPushInterface.setTags(app, new HashSet<>(), callback);
        // Advancing the clock 21 seconds puts the first call past its wait. No timer fires by
        // itself: the expiry is checked when the next setTags call is made, which is why a second
        // call with a no-op callback follows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        JPushInterface.setTags(app, new HashSet<>(), (code, alias, tags) -> { });
        assertEquals(Collections.singletonList(JPushInterface.ErrorCode.TIMEOUT), codes);
    }

    @Test
    public void theHallReceiverTurnsTheRegistrationIntoAnAliasCommandForThePage() {
        List<JSONObject> commands = new ArrayList<>();
        // This handler collects every JSON command dispatched under this name, so the receiver's
        // output can be counted.
        CommandDispatcher.getInstance().register("", new CommandHandler() {
            @Override
            public void handle(JSONObject json) {
                commands.add(json);
            }
        });
        new JPushReceiver().onReceive(app, new Intent("").putExtra("", "alias-1"));
        shadowOf(Looper.getMainLooper()).idle();
        // one command to the page (its keys are hidden names, so the alias and the flag share one)
        assertEquals(1, commands.size());
    }

    @Test
    public void aReceivedMessageIsShownOnceAndItsRepeatIsDropped() {
        // a message packet's content (its JSON keys are hidden names: every field reads the one value)
        String content = "{\"\":1}";
        // Dispatching records message id 1 as shown in NotificationRecords.
        MessageDispatcher.dispatchMessage(app, 2, content, app.getPackageName(), "key", 5, (byte) 0);
        assertTrue(NotificationRecords.isRecentlyShown(app, "1"));

        // the repeat is dropped: it is not recorded (shown) a second time
        String shown = Sp.get(app, Key.NotiShow());
        MessageDispatcher.dispatchMessage(app, 2, content, app.getPackageName(), "key", 5, (byte) 0);
        assertEquals(shown, Sp.get(app, Key.NotiShow()));
        // a message for another app is not taken
        MessageDispatcher.dispatchMessage(app, 2, "{\"\":2}", "other.app", "key", 6, (byte) 0);
        // That message named another package, so the dispatcher dropped it before id 2 could be
        // recorded.
        assertFalse(NotificationRecords.isRecentlyShown(app, "2"));
    }

    @Test
    public void openingANotificationWithoutItsMessageOpensTheApp() {
        // The intent carries no message extras, so the activity finishes during create and starts
        // the app's MainActivity instead.
        JNotifyActivity activity = Robolectric.buildActivity(JNotifyActivity.class,
                new Intent(app, JNotifyActivity.class)).create().get();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shownNotificationsAreTrimmedToTheMostAllowed() {
        // poll returns 0 once the queue is empty, which ends the loop. Leftover ids would
        // otherwise count toward the size check below.
        while (BadgeQueue.poll() != 0) {
            // empty the queue left by other tests
        }
        // A cache count of 1 lets only one notification stay. Showing 1002 pushes out 1001,
        // leaving a size of 1 with 1002 in it.
        CacheUtils.setCacheCount(app, 1);
        NotificationHelper.showNotification(app, message("1001"));
        assertTrue(BadgeQueue.contains(1001));
        NotificationHelper.showNotification(app, message("1002"));
        assertEquals(1, BadgeQueue.size());
        assertTrue(BadgeQueue.contains(1002));
    }

    /**
     * Builds a minimal message with a distinct title and content. The same id is later looked up
     * in BadgeQueue as the number 1001 or 1002.
     */
    private static PushMessage message(String id) {
        PushMessage m = new PushMessage();
        m.msgId = id;
        m.title = "title " + id;
        m.content = "content " + id;
        return m;
    }
}
