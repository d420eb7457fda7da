/*
 * Checks pieces of a push SDK under Robolectric. ServiceStarter must bind a service and pass it
 * the intent through a Messenger, and TrafficDbHelper's onCreate must return without touching its
 * static lock while another thread holds it. Reports must reach the log once, with page stats held
 * back by time, and BindCache must remember which ids are bound.
 */
package com.taobao.accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.taobao.accs.db.TrafficDbHelper;
import com.taobao.accs.service.ServiceStarter;
import com.taobao.accs.ut.event.BasicReport;
import com.taobao.accs.ut.event.PageStatsReport;
import com.taobao.agoo.bind.BindCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    @Test
    public void starterBindsTheServiceAndHandsItTheIntentThroughAMessenger() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app.getPackageName(), "com.example.PushService");
        List<Message> received = new ArrayList<>();
        // The bound service is only a Messenger on a main-looper Handler, so whatever
        // ServiceStarter sends is recorded when the looper runs.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        // A bind to this component name hands back the Messenger's binder, as a bound service
        // would.
        shadowOf(app).setComponentNameAndServiceForBindService(name, messenger.getBinder());
        // the host calls onServiceDisconnected on every unbind, which unbinds again: keep unbind out
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Intent intent = new Intent().setComponent(name);
        ServiceStarter.startService(app, intent);
        // Idling delivers the service connection and then the message sent over it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Bundle data = received.get(0).getData();
        // The Bundle needs a class loader that can read Intent before the parcelled Intent is
        // taken out.
        data.setClassLoader(Intent.class.getClassLoader());
        // The intent sits under the bundle's only key and must name the component passed to
        // startService.
        assertEquals(name, ((Intent) data.get(data.keySet().iterator().next())).getComponent());
    }

    @Test
    public void createWhileAnotherThreadHoldsTheLockLeavesTheLockAlone() throws Exception {
        // The lock is a private static field, read by reflection so another thread can hold it
        // during the call.
        Field f = TrafficDbHelper.class.getDeclaredField("lock");
        f.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) f.get(null);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The other thread takes the lock, signals that it holds it, and keeps it until the test
        // releases done or five seconds pass.
        Thread other = new Thread(() -> {
            lock.lock();
            held.countDown();
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            lock.unlock();
        });
        other.start();
        held.await(5, TimeUnit.SECONDS);
        // A null path gives an in-memory database to pass to onCreate.
        SQLiteDatabase mem = SQLiteDatabase.create(null);
        try {
            // it returns without running its statement (which throws here: the SQL is hidden),
            // and the other thread still holds the lock
            TrafficDbHelper.getInstance(RuntimeEnvironment.getApplication()).onCreate(mem);
            // The lock is still held, and not by this thread: onCreate returned without taking it.
            assertTrue(lock.isLocked());
            assertFalse(lock.isHeldByCurrentThread());
        } finally {
            // done is released in finally so the other thread unlocks and ends even when an
            // assertion fails; join then waits for it.
            done.countDown();
            other.join();
            mem.close();
        }
    }

    @Test
    public void reportsAreCommittedOnceAndPageStatsAtMostEveryTwentyMinutes() {
        BasicReport report = new BasicReport();
        report.page = "p";
        report.commit();
        // A second commit of the same report adds no log line.
        report.commit();
        assertEquals(1, ShadowLog.getLogsForTag("UTMini").size());
        assertTrue(ShadowLog.getLogsForTag("UTMini").get(0).msg.contains("66001 arg1=p"));

        // page stats wait a minute after the start and 20 minutes between two commits
        PageStatsReport stats = new PageStatsReport();
        // The start is now, so less than a minute has passed and the commit logs nothing.
        stats.startTime = System.currentTimeMillis();
        stats.commit();
        assertEquals(1, ShadowLog.getLogsForTag("UTMini").size());
        // Moving the start 61 s back passes the one-minute wait: the next commit logs, and the one
        // right after it falls inside the 20-minute gap and logs nothing.
        stats.startTime -= 61000;
        stats.commit();
        stats.commit();
        assertEquals(2, ShadowLog.getLogsForTag("UTMini").size());
    }

    @Test
    public void bindCacheKeepsBoundIdsUntilTheAppVersionChanges() {
        Application app = RuntimeEnvironment.getApplication();
        BindCache cache = new BindCache(app);
        // the first look after an install (a new app version) finds nothing bound
        assertFalse(cache.isBound("id"));
        cache.markBound("id");
        // markBound records only the id it is given; another id stays unbound.
        assertTrue(cache.isBound("id"));
        assertFalse(cache.isBound("other"));
    }
}
