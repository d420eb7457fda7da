/*
 * Runs AnrWatchdog on its own thread against a stub ThreadPoster and collects each reported
 * AnrError in a queue. watch starts the watchdog with 50 and true as its first two arguments and
 * lets it run for the given time. It then interrupts the watchdog and waits up to a second for it
 * to end, so all reports are queued before the test reads them. A poster that never runs its task
 * stands for a blocked thread and must give exactly one report naming that thread; one that runs
 * tasks at once must give none.
 */
package cn.jiguang.crash2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.jiguang.identity2.AnrError;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnrWatchdogTest {

    /** A watched thread that runs what is posted to it at once, or never (blocked). */
    private static ThreadPoster poster(final Thread thread, final boolean responsive) {
        return new ThreadPoster() {
            @Override
            public void post(Runnable task) {
                if (responsive) {
                    // Running the task inline answers the watchdog's check immediately; skipping
                    // it leaves the check unanswered for good.
                    task.run();
                }
            }

            @Override
            public Thread getThread() {
                return thread;
            }
        };
    }

    private static LinkedBlockingQueue<AnrError> watch(ThreadPoster poster, long millis) throws Exception {
        final LinkedBlockingQueue<AnrError> anrs = new LinkedBlockingQueue<>();
        AnrWatchdog watchdog = new AnrWatchdog(50, true, new AnrWatchdog.AnrListener() {
            @Override
            public void onAnr(AnrError anrEvent) {
                anrs.add(anrEvent);
            }
        }, poster, RuntimeEnvironment.getApplication());
        watchdog.start();
        Thread.sleep(millis);
        watchdog.interrupt();
        // join is bounded at one second so that a watchdog ignoring the interrupt cannot hang the
        // test past its timeout.
        watchdog.join(1000);
        return anrs;
    }

    @Test(timeout = 5000)
    public void aBlockedThreadIsReportedOnceAsAnAnrOfThatThread() throws Exception {
        // This thread is never started and serves only as the identity the report must carry.
        Thread watched = new Thread();
        LinkedBlockingQueue<AnrError> anrs = watch(poster(watched, false), 400);
        AnrError anr = anrs.poll(0, TimeUnit.MILLISECONDS);
        assertNotNull(anr);
        assertSame(watched, anr.getThread());
        // The second poll must be empty: one blocked thread over the whole run gives a single
        // report.
        assertNull(anrs.poll());
    }

    @Test(timeout = 5000)
    public void aResponsiveThreadIsNotReported() throws Exception {
        assertNull(watch(poster(Thread.currentThread(), true), 400).poll());
    }
}
