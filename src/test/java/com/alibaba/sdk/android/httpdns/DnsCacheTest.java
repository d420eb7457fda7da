package com.alibaba.sdk.android.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.sdk.android.beacon.Beacon;
import com.alibaba.sdk.android.beacon.ConfigServer;
import com.alibaba.sdk.android.httpdns.a.a;
import com.alibaba.sdk.android.httpdns.cache.DatabaseHelper;
import com.alibaba.sdk.android.httpdns.cache.HostRecord;
import com.alibaba.sdk.android.httpdns.cache.IpRecord;
import com.alibaba.sdk.android.httpdns.network.NetworkTypeDetector;
import com.alibaba.sdk.android.httpdns.session.SessionIdProvider;
import com.alibaba.sdk.android.httpdns.stats.ErrorUtils;
import com.alibaba.sdk.android.httpdns.stats.HitReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {

    @After
    public void clearSetting() {
        System.clearProperty(Beacon.URL_PROPERTY);
    }

    @Test
    public void hostsWithHiddenTableNamesAreNotStoredAndNothingFails() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        HostRecord host = new HostRecord();
        host.host = "example.org";
        host.cacheKey = "k";
        host.time = "1700000000";
        host.ipv4Records = new ArrayList<>();
        IpRecord ip = new IpRecord();
        ip.ip = "10.0.0.1";
        ip.ttl = "60";
        host.ipv4Records.add(ip);
        // the database and table names are hidden: nothing is stored, nothing found, nothing thrown
        assertEquals(0, db.saveHost(host));
        assertNull(db.findHost("example.org", "k"));
        assertTrue(db.listHosts().isEmpty());
    }

    @Test
    public void networkTypeSessionIdAndErrorCodes() {
        // the service name and the id alphabet are hidden: no connectivity service (type 0), no session id
        NetworkTypeDetector.getInstance().refresh(RuntimeEnvironment.getApplication());
        assertEquals(0, NetworkTypeDetector.getInstance().getNetworkType());
        assertFalse(NetworkTypeDetector.getInstance().isWifi());
        assertNull(SessionIdProvider.getInstance().getSessionId());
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
            a.a().a(reporter);
            a.a().c(app, "1.0");
            for (int i = 0; i < 50 && a.a().f(); i++) {
                Thread.sleep(100);
            }
            assertFalse(a.a().f());
            assertFalse(b_2.a());
        }
        reporter.trackEvent("after");
        Thread.sleep(200);
        assertEquals(1, ShadowLog.getLogsForTag("AlicloudTracker").size());
    }

    @Test
    public void configServerRefusingTheAppKeyIsLoggedAsAServiceError() throws Exception {
        try (ConfigServer server = new ConfigServer()) {
            System.setProperty(Beacon.URL_PROPERTY, server.url());
            a.a().c(RuntimeEnvironment.getApplication(), "1.0");
            for (int i = 0; i < 50 && !logged("403"); i++) {
                Thread.sleep(100);
            }
            assertTrue(logged("403"));
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitForHits(int n) throws InterruptedException {
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("AlicloudTracker").size() < n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, ShadowLog.getLogsForTag("AlicloudTracker").size());
    }
}
