package cn.jiguang.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import cn.jiguang.startup.SdkBootstrap;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReporterTest {

    @Test
    public void aBurstOfScreenBroadcastsGivesOneReportTwoSecondsAfterTheLast() {
        Context context = RuntimeEnvironment.getApplication();
        // the receiver takes broadcasts only from senders that hold the SDK permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageName() + SdkBootstrap.receiverPermissionSuffix);
        ScreenStateReporter.register(context);
        context.sendBroadcast(new Intent(""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        context.sendBroadcast(new Intent(""));
        shadowOf(Looper.getMainLooper()).idle();
        // the earlier report was dropped: the only one left is due two seconds after the last broadcast
        assertEquals(SystemClock.uptimeMillis() + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(ScreenStateReporter.getHandler().hasMessages(1));
    }
}
