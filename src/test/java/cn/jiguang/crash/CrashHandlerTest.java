/*
 * Checks that the crash handler installs itself as the default uncaught-exception handler. It must
 * pass each exception on to the handler it replaced, whether capture is enabled or disabled. The
 * replaced handler only records what it receives, so the order and identity of forwarded
 * exceptions can be asserted. The JVM's previous default handler is put back in the finally block
 * so later tests do not inherit either one.
 */
package cn.jiguang.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * The timeout fails the test instead of hanging it if handling an exception blocks.
     */
    @Test(timeout = 10000)
    public void uncaughtExceptionsGoOnToThePreviousHandlerAlsoWhenCaptureIsOff() {
        final List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.add(e);
            }
        };
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is made the default first, so it is the previous handler that
        // register() replaces.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            CrashHandler handler = CrashHandler.getInstance();
            handler.register();
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException first = new RuntimeException("first");
            // The handler is called directly rather than by throwing, so the test thread survives.
            handler.uncaughtException(Thread.currentThread(), first);
            handler.disable(RuntimeEnvironment.getApplication());
            RuntimeException second = new IllegalStateException("second");
            handler.uncaughtException(Thread.currentThread(), second);
            // Re-enabled before the assertions so the singleton leaves this test with capture on.
            handler.enable(RuntimeEnvironment.getApplication());
            assertEquals(2, seen.size());
            assertSame(first, seen.get(0));
            assertSame(second, seen.get(1));
            // the report names the app's version also when its label is plain text
            assertEquals("1.0", cn.jiguang.env.EnvInfo.getAppVersion(RuntimeEnvironment.getApplication()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
