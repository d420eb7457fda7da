/*
 * Covers two pieces of the HTTPDNS SDK. ErrorUtils.getErrorCode maps a socket timeout to 10001, an
 * HttpDnsException to its own code, and anything else to 10000. The second piece is the beacon
 * config that switches statistics off. HitReporter logs one hit under the AlicloudTracker tag, a
 * ConfigServer serves a config, and BeaconConfigManager fetches it through the URL set in
 * Beacon.URL_PROPERTY. After that both it and DebugSwitch report off, and the next hit is not
 * logged.
 */
package com.alibaba.sdk.android.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.alibaba.sdk.android.beacon.Beacon;
import com.alibaba.sdk.android.beacon.ConfigServer;
import com.alibaba.sdk.android.httpdns.a.BeaconConfigManager;
import com.alibaba.sdk.android.httpdns.stats.ErrorUtils;
import com.alibaba.sdk.android.httpdns.stats.HitReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {

    @After
    public void clearSetting() {
        // The URL property is global to the JVM, so it is cleared after each test to keep later
        // tests from reaching a closed server.
        System.clearProperty(Beacon.URL_PROPERTY);
    }

    @Test
    public void errorCodesOfTimeoutsServiceErrorsAndOthers() {
        assertEquals(10001, ErrorUtils.getErrorCode(new SocketTimeoutException()));
        assertEquals(7, ErrorUtils.getErrorCode(new HttpDnsException(7, "x")));
        assertEquals(10000, ErrorUtils.getErrorCode(new RuntimeException()));
    }

    @Test
    public void remoteConfigSwitchesTheHitReportsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HitReporter reporter = HitReporter.getInstance(app);
        reporter.setEnabled(true);
        reporter.trackEvent("start");
        waitForHits(1);
        try (ConfigServer server = new ConfigServer()) {
            server.put("", "", "{\"\":\"\"}");
            System.setProperty(Beacon.URL_PROPERTY, server.url());
            // setStatsSwitch links the reporter to the manager, so the switch carried by the
            // fetched config can turn the reporter off.
            BeaconConfigManager.getInstance().setStatsSwitch(reporter);
            BeaconConfigManager.getInstance().start(app, "1.0");
            // The fetch runs off the test thread, so the test checks up to 50 times, 100 ms apart
            // (about five seconds).
            for (int i = 0; i < 50 && BeaconConfigManager.getInstance().isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertFalse(BeaconConfigManager.getInstance().isEnabled());
            assertFalse(DebugSwitch.isEnabled());
        }
        reporter.trackEvent("after");
        // The 200 ms wait gives the hit time to be logged if it were sent. The count must stay at
        // the single hit from before.
        Thread.sleep(200);
        assertEquals(1, ShadowLog.getLogsForTag("AlicloudTracker").size());
    }

    /**
     * Waits up to 50 × 50 ms for n hits, then asserts exactly n, so extra hits fail the check too.
     */
    private static void waitForHits(int n) throws InterruptedException {
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("AlicloudTracker").size() < n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, ShadowLog.getLogsForTag("AlicloudTracker").size());
    }
}
