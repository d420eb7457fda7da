/*
 * Robolectric tests that send the identity, report and config requests to a local SdkBackendServer
 * whose address goes into the HttpClient base URL property. setUp waits for the app start thread,
 * points the client at the server, initializes UtdidManager and clears the identity cache, so
 * every test begins with no cached token. tearDown stops the server and clears the property, so
 * later tests can't reach a dead address. server.received records each request body in order of
 * arrival.
 */
package app.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;
import app.auth.provider.TokenPair;
import app.core.AppBootstrap;
import app.auth.provider.impl.HeaderAuthProvider;
import app.device.identity.ConfigManager;
import app.network.http.HttpClient;
import app.network.http.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class IdentityManagerTest {
    private SdkBackendServer server;
    private Context context;

    /** Waits for the device-security start thread of the test's App, which also uses the SDK's singletons. */
    public static void awaitAppStart() throws InterruptedException {
        // Scans all live threads by name and waits at most 10 s for each match; if no such thread
        // is running, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (AppBootstrap.SDK_START_THREAD.equals(t.getName())) {
                t.join(10000);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        awaitAppStart();
        server = new SdkBackendServer();
        System.setProperty(HttpClient.BASE_URL_PROPERTY, server.url());
        context = RuntimeEnvironment.getApplication();
        UtdidManager.getInstance().init(context);
        // Without this, a token cached by an earlier test would skip the backend and break the
        // request count checks.
        IdentityManager.clearCache(context);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpClient.BASE_URL_PROPERTY);
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // Runs the call on a new single thread and blocks for its result; an exception comes back
        // wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void idAndTokenAreFetchedFromTheBackendAndKeptInTheSession() throws Exception {
        assertNull(IdentityManager.getInfo(context)); // never fetched on the main thread
        Token token = offMainThread(() -> IdentityManager.getInfo(context));
        assertNotNull(token);
        assertEquals(SessionManager.getInstance(context).getId(), token.getValue());
        // Exactly one request proves that a single backend call produced the info; the body is
        // JSON with the utdid as userId and a params object.
        assertEquals(1, server.received.size());
        JSONObject request = new JSONObject(server.received.get(0));
        assertEquals(UtdidManager.getInstance().getUtdid(), request.getString("userId"));
        assertNotNull(request.getJSONObject("params"));
    }

    @Test
    public void noTokenWhenTheBackendIsDown() throws Exception {
        // Stopping the server before the call makes the request fail, which must give null instead
        // of an exception.
        server.stop();
        assertNull(offMainThread(() -> IdentityManager.getInfo(context)));
    }

    @Test
    public void reportIsUploadedEncryptedAndAcknowledged() throws Throwable {
        // The null first argument is accepted; the server must receive the report text unchanged,
        // exactly once.
        TokenPair answer = new HeaderAuthProvider().requestTokenFromContext(null, context, "report-1");
        assertEquals(1, server.received.size());
        assertEquals("report-1", server.received.get(0));
        // the encrypted answer is decrypted into the backend's JSON text
        assertTrue(answer.getPayload(), new JSONObject(answer.getPayload()).has("digest"));
    }

    @Test
    public void configIsFetchedInTheBackground() throws Exception {
        ConfigManager.getInstance().fetchAsync(SessionTracker.getInstance(), context);
        // Polls up to 100 times at 50 ms, about 5 s, for the background request; if none arrives,
        // get(0) throws and the test fails.
        for (int i = 0; i < 100 && server.received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(new JSONObject(server.received.get(0)).has("params"));
    }
}
