/*
 * Robolectric tests of DeviceIdentifier. A device token request with no gateway answer must return
 * an empty token in under 3.5 s after the security SDK has tried a report. The device id and the
 * session id must stay the same across calls. Each test initializes UtdidManager before asking for
 * ids.
 */
package app.device.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.collector2.SecurityInfoCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;
import app.identity.IdentityManagerTest;
import app.security.device.sdk.core.rpc.ReportClient;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void deviceTokenRequestRunsTheSecuritySdkReportAndGivesNoTokenWithoutAGatewayAnswer() throws Exception {
        // Waits for the app's own SDK start thread, so that it cannot race with the shared
        // singletons used here.
        IdentityManagerTest.awaitAppStart();
        Context context = RuntimeEnvironment.getApplication();
        UtdidManager.getInstance().init(context);
        // Clears the last RPC result, so the assertNotNull below proves that this call made a
        // report.
        ReportClient.setLastResult(null);
        long start = System.currentTimeMillis();
        String token = DeviceIdentifier.getApdidToken(SessionTracker.getInstance(), context, new HashMap<String, String>());
        assertEquals("", token);
        // Bounds the wait: the call must give up on the gateway within 3.5 seconds.
        assertTrue(System.currentTimeMillis() - start < 3500);
        // the collector decided to report (no stored token) and the RPC client answered with a failure
        assertNotNull(ReportClient.getLastResult());
        assertFalse(ReportClient.getLastResult().success);
        assertEquals(4, new SecurityInfoCollector(context).collect(new HashMap<String, String>()));
    }

    @Test
    public void deviceIdIsCreatedOnceAndKept() {
        UtdidManager.getInstance().init(RuntimeEnvironment.getApplication());
        String id = DeviceIdentifier.getDeviceId();
        assertFalse(id.isEmpty());
        // A second call must return the same device id, and session ids must likewise stay fixed
        // once created.
        assertEquals(id, DeviceIdentifier.getDeviceId());
        assertEquals(DeviceIdentifier.loadOrCreateSessionId(), DeviceIdentifier.loadOrCreateSessionId());
    }
}
