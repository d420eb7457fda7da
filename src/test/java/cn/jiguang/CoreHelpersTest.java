/*
 * Exercises the core helpers, one per test. The tests run a shell command in the background, log a
 * throwable, and save an empty server config. They also compute a time some days ahead and use a
 * task runner whose running task submits further work.
 */
package cn.jiguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jiguang.connect.TaskRunner;
import cn.jiguang.dispatch2.ProcessRunner;
import cn.jiguang.log3.Logger2;
import cn.jiguang.remote2.RemoteConfig;
import cn.jiguang.util2.DateUtils;

/** The core's helpers that its jobs rest on: commands, the log, the server config, dates and the connection's task runner. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    @Test
    public void aCommandWhoseOutputIsNotWantedRunsToItsEnd() throws Exception {
        File done = new File(RuntimeEnvironment.getApplication().getCacheDir(), "command-done");
        // The command sleeps 0.3 s before creating the file, so the file's existence shows the
        // process ran to its end after runCommand returned.
        ProcessRunner.runCommand(new String[]{"sh", "-c", "sleep 0.3; touch " + done}, 0);
        // Polls up to 100 times at 50 ms, about 5 s in all, before the final check.
        for (int i = 0; i < 100 && !done.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.exists());
    }

    @Test
    public void aLoggedThrowableReachesTheLog() {
        IllegalStateException error = new IllegalStateException("logged");
        Logger2.warn2("helpers", "with a throwable", error);
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Identity comparison: only the very exception passed in counts, not an equal one.
            found |= item.throwable == error;
        }
        assertTrue(found);
    }

    @Test
    public void aServerConfigWithoutItsKeysIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // There is no assertion; the test passes if saving a config object with no keys throws
        // nothing.
        RemoteConfig.getInstance().saveConfig(app, new JSONObject());
    }

    @Test
    public void aDayDeltaCarriesIntoTheNextYear() {
        long millis = DateUtils.getMillisAfterDays(366) - System.currentTimeMillis();
        // 86400000 is the number of milliseconds in a day. Rounding absorbs the few milliseconds
        // between the two clock reads: 31622400000 ms less 3 ms is just under 366 days, which
        // rounds to 366.
        assertEquals(366, Math.round(millis / 86400000.0));
    }

    @Test
    public void aRunningTaskSubmitsFollowUpWorkWhileTheCallerWaits() {
        // The outer task sleeps 200 ms before submitting the inner one. getResult must therefore
        // still be waiting when the second task sets the result, and 3000 ms bounds that wait.
        final TaskRunner runner = new TaskRunner(2, 0, null, "runner");
        runner.submit(() -> {
            Thread.sleep(200);
            runner.submit(() -> {
                runner.setResult("done");
                return null;
            });
            return null;
        });
        assertEquals("done", runner.getResult(3000L));
    }
}
