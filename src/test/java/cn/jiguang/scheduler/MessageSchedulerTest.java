/*
 * Drives the singleton MessageScheduler with Robolectric's shadow clock. Tasks are registered
 * under numeric ids, and delays are measured on that clock, which the test advances, so firing can
 * be checked before and after a chosen delay. The first test covers one-shot firing and
 * cancellation. The second covers a repeating task that keeps running after one of its runs
 * throws. Because the scheduler is shared, each test uses its own ids and the repeating task is
 * cancelled at the end.
 */
package cn.jiguang.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import cn.jiguang.dispatch.HeartbeatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The core's timer: one-shot and repeating tasks by id, cancelled by id. */
@RunWith(RobolectricTestRunner.class)
public class MessageSchedulerTest {

    @Test
    public void timersFireByIdAndCancelledOnesDoNot() throws Exception {
        MessageScheduler scheduler = MessageScheduler.getInstance();
        scheduler.start2(RuntimeEnvironment.getApplication());
        CountDownLatch fired = new CountDownLatch(1);
        AtomicInteger cancelledRuns = new AtomicInteger();
        scheduler.scheduleOnce(1011, 3000L, new ScheduledTask() {
            @Override
            public void handleMessage(Message msg) {
                fired.countDown();
            }
        });
        scheduler.scheduleOnce(1022, 3000L, new ScheduledTask() {
            @Override
            public void handleMessage(Message msg) {
                cancelledRuns.incrementAndGet();
            }
        });
        assertTrue(scheduler.hasTask(1011));
        scheduler.cancel(1022);
        // Cancelling removes the id at once, before its delay could pass.
        assertFalse(scheduler.hasTask(1022));

        // The clock has not been advanced, so the 3000 ms delay has not passed and nothing may
        // fire within this 200 ms real-time wait.
        assertFalse(fired.await(200, TimeUnit.MILLISECONDS));
        // Four seconds passes the 3000 ms delay of both tasks, but only the uncancelled one may
        // run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        // A one-shot task is no longer registered after it fires.
        assertFalse(scheduler.hasTask(1011));
        assertEquals(0, cancelledRuns.get());
    }

    @Test
    public void aRepeatingTaskRunsAgainAfterARunThatThrew() throws Exception {
        MessageScheduler scheduler = MessageScheduler.getInstance();
        scheduler.start2(RuntimeEnvironment.getApplication());
        // The count starts at 2: the first run brings it to 1 and throws, and the second run
        // brings it to 0.
        CountDownLatch secondRun = new CountDownLatch(2);
        scheduler.scheduleRepeat(1033, 1000L, new ScheduledTask() {
            @Override
            public void handleMessage(Message msg) {
                secondRun.countDown();
                if (secondRun.getCount() == 1) {
                    throw new IllegalStateException("first run fails");
                }
            }
        });
        // Two seconds passes the 1000 ms first delay and triggers the failing first run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Waits up to 100 × 20 ms, about 2 s, for that first run before advancing the clock again.
        for (int i = 0; i < 100 && secondRun.getCount() == 2; i++) {
            Thread.sleep(20);
        }
        // repeats come at the heartbeat interval
        ShadowSystemClock.advanceBy(Duration.ofSeconds(HeartbeatManager.getInstance().getHeartbeatInterval() + 1));
        assertTrue(secondRun.await(5, TimeUnit.SECONDS));
        // Cancelled so the repeating task does not keep firing on the shared scheduler during
        // later tests.
        scheduler.cancel(1033);
    }
}
