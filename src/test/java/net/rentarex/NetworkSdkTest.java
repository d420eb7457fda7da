/*
 * Tests the networking library end to end under Robolectric against a loopback HTTP server that is
 * started fresh for each test. setUp clears the static connection state of RemoteServiceConnector
 * and starts a server whose single handler picks status, headers and body from the request path
 * prefix and counts every request in hits. Most tests first bind ReaderService through
 * connectReaderService so that requests travel through the service. They then drive
 * DefaultChannel, SecondaryChannel, FileDownloader, the cache registry, NetworkConfig switches or
 * the cookie helper, and check codes, bodies, callbacks and whether the server was reached. The
 * tests that turn on reports, alternate rules, cache stores or the cookie switch undo them in
 * finally blocks.
 */
package net.rentarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.util.AppLifecycle;
import anet.channel.util.StringUtils;
import app.download.task.FileDownloader;
import app.ipc.RequestImpl;
import app.net.quality.NetworkQualityMonitor;
import app.network.config.NetworkConfig;
import app.net.quality.parcel.DataStream;
import app.net.quality.parcel.ReaderService;
import app.net.quality.parcel.ResponseHeaders;
import app.net.quality.parcel.ResponseStream;
import app.remote.service.stream.RemoteServiceConnector;
import net.rentarex.cache.CacheHandler;
import net.rentarex.cache.CacheRegistry;
import net.rentarex.cache.CacheStore;
import net.rentarex.channel.SecondaryChannel;
import net.rentarex.init.DefaultChannel;

@RunWith(RobolectricTestRunner.class)
public class NetworkSdkTest {
    /**
     * Bound to port 0 so the system chooses a free port; base is built from the port it actually
     * got.
     */
    private HttpServer server;
    private String base;
    /**
     * Counts every request that reaches the handler; tests compare against it to prove that the
     * cache, offline or background paths never touched the network. JUnit creates a new instance
     * for each test, so it starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Lets /gone answer 416 to its first request only; every later request gets 500.
     */
    private final AtomicInteger refusals = new AtomicInteger();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The connector fields are static and outlive a test, so they are reset here and each test
        // starts unbound.
        app = RuntimeEnvironment.getApplication();
        GlobalAppRuntimeInfo.setContext(app);
        RemoteServiceConnector.stream = null;
        RemoteServiceConnector.binding = false;
        RemoteServiceConnector.connecting = false;
        RemoteServiceConnector.connectedLatch = null;
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            int code = 200;
            // The default body echoes the path, so /a gives "hello /a", eight bytes, which is the
            // recDataSize checked later.
            byte[] body = ("hello " + path).getBytes("UTF-8");
            if (path.startsWith("/missing")) {
                code = 404;
            } else if (path.startsWith("/moved")) {
                code = 302;
                // Redirects to /target on this same server.
                ex.getResponseHeaders().add("Location", base + "/target");
            } else if (path.startsWith("/gone")) {
                // First call: getAndIncrement returns 0, so 416; refusals is then 1 and every
                // later call gets 500.
                code = refusals.getAndIncrement() == 0 ? 416 : 500;
            } else if (path.startsWith("/same")) {
                // A 304 carries no body, so the length below becomes -1.
                code = 304;
                body = new byte[0];
            } else if (path.startsWith("/big")) {
                // 200 KiB of zero bytes after a short delay, giving the quality monitor test a
                // sizable timed transfer.
                body = new byte[200 * 1024];
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
            } else if (path.startsWith("/slow")) {
                try {
                    // 1500 ms is longer than the 300 ms read timeout in the error test and the 1 s
                    // wait in the cancel test.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            ex.getResponseHeaders().add("X-Test", "yes");
            // For HttpServer, -1 means no body and 0 would mean chunked, so an empty body must be
            // sent as -1.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                ex.getResponseBody().write(body);
            }
            // Closing ends the exchange; without it the client would wait for the response to
            // finish.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Binds the reader service as the system would, and delivers the connection. */
    private void connectReaderService() {
        // Creates the service and takes the binder it returns for the action named after
        // DataStream.
        ReaderService service = Robolectric.setupService(ReaderService.class);
        IBinder binder = service.onBind(new Intent().setAction(DataStream.class.getName()));
        // Registers that binder so that a bindService call for ReaderService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReaderService.class), binder);
        RemoteServiceConnector.ensureConnected(app, false);
        // Robolectric delivers the service connection through the main looper, so idling it
        // completes the connection before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void executeGoesThroughTheReaderServiceAndGivesStatusHeadersBodyAndStats() {
        connectReaderService();
        assertNotNull(RemoteServiceConnector.getStream());
        RequestImpl request = new RequestImpl(base + "/a");
        request.setContentType("text/plain");
        // The header set here must be readable back before the request is sent.
        request.addHeader("X-Client", "one");
        assertEquals("one", request.getHeader("X-Client"));
        NetResponse r = new DefaultChannel(app).execute(request, null);
        assertEquals(200, r.getStatusCode());
        assertEquals("hello /a", new String(r.getBody()));
        // The server sends X-Test, so the lookup under "X-test" expects the header map to ignore
        // case.
        assertEquals("yes", r.getResponseHeaders().get("X-test").get(0));
        assertEquals(200, r.getScope().statusCode);
        assertEquals(8, r.getScope().recDataSize);
        // The scope records the status, the received byte count and the host for the request.
        assertEquals("127.0.0.1", r.getScope().host);
        // the headers' parcel is read back through its creator
        Parcel parcel = Parcel.obtain();
        // A ResponseHeaders is written into a parcel and read back at position 0, so the test
        // covers its parcel round trip.
        parcel.writeParcelable(new ResponseHeaders(200, r.getResponseHeaders()), 0);
        parcel.setDataPosition(0);
        ResponseHeaders read = parcel.readParcelable(ResponseHeaders.class.getClassLoader());
        assertEquals(200, read.getStatusCode());
        parcel.recycle();
    }

    @Test
    public void withoutTheServiceRequestsFallBackToTheLocalHandler() {
        // Marks the service as unbindable, so every bind attempt fails.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ReaderService.class));
        NetResponse r = new SecondaryChannel(app).execute(new RequestImpl(base + "/local"), null);
        // The connector is still expected to have tried to bind, while the request itself is
        // answered by the local handler.
        assertTrue(RemoteServiceConnector.binding);
        assertEquals(200, r.getStatusCode());
        assertEquals("hello /local", new String(r.getBody()));
    }

    @Test
    public void submitDeliversHeadersBodyStreamAndEndToTheCallbacks() throws Exception {
        connectReaderService();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger headerCode = new AtomicInteger();
        final AtomicReference<ResponseStream> stream = new AtomicReference<>();
        final AtomicReference<Stats.ConnectInfo> end = new AtomicReference<>();
        // One object takes all three callbacks; onStats is the last one, so its latch release
        // means headers and result have already arrived.
        class All implements Callbacks.HeaderCallback, Callbacks.ResultCallback, Callbacks.StatsCallback {
            public boolean onHeaders(int code, Map<String, List<String>> h, Object u) {
                headerCode.set(code);
                return false;
            }

            public void onResult(ResponseStream s, Object u) {
                stream.set(s);
            }

            public void onStats(Stats.ConnectInfo info, Object u) {
                end.set(info);
                done.countDown();
            }
        }
        // "tag" is passed back as the user object u in each callback.
        new DefaultChannel(app).submit(new RequestImpl(base + "/async"), "tag", null, new All());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(200, headerCode.get());
        assertEquals(200, end.get().getCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4-byte buffer forces several reads: the 12 bytes of "hello /async" come as three reads
        // of 4, then -1.
        byte[] buf = new byte[4];
        int n;
        while ((n = stream.get().read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        assertEquals("hello /async", out.toString());
    }

    @Test
    public void submitWithAHandlerDeliversTheCallbacksOnItsLooper() throws Exception {
        connectReaderService();
        final List<String> seen = new ArrayList<>();
        class All implements Callbacks.HeaderCallback, Callbacks.StatsCallback {
            public boolean onHeaders(int code, Map<String, List<String>> h, Object u) {
                // u is the tag given to submit, so entries read like "a 200" or "b 404".
                seen.add(u + " " + code);
                return false;
            }

            public void onStats(Stats.ConnectInfo info, Object u) {
                seen.add(u + " end");
            }
        }
        DefaultChannel channel = new DefaultChannel(app);
        Handler main = new Handler(Looper.getMainLooper());
        channel.submit(new RequestImpl(base + "/a"), "a", main, new All());
        channel.submit(new RequestImpl(base + "/missing"), "b", main, new All());
        // Polls up to 200 times at 10 ms, idling the main looper each time so that callbacks
        // posted through the handler run.
        for (int i = 0; i < 200 && seen.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // containsAll checks for the four entries in any order, since the two requests may finish
        // in either order.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("a 200", "a end", "b 404", "b end")));
    }

    @Test
    public void badUrlsRefusedHostsMissingPagesAndNoNetworkGiveTheirCodes() throws Exception {
        connectReaderService();
        DefaultChannel channel = new DefaultChannel(app);
        // An unparsable URL gives -102.
        assertEquals(-102, channel.execute(new RequestImpl("not a url"), null).getStatusCode());
        // an error handle answers its code instead of failing
        assertEquals(-102, channel.createCall(new RequestImpl("ftp://x/y"), null).getCode());
        NetResponse missing = channel.execute(new RequestImpl(base + "/missing"), null);
        assertEquals(404, missing.getStatusCode());
        // A 404 is still a response, and its body is kept.
        assertEquals("hello /missing", new String(missing.getBody()));

        // Nothing listens on port 1; with no retries only one attempt is made, and only a negative
        // code is expected.
        RequestImpl refused = new RequestImpl("http://127.0.0.1:1/x");
        refused.setMaxRetries(0);
        assertTrue(channel.execute(refused, null).getStatusCode() < 0);

        RequestImpl slow = new RequestImpl(base + "/slow");
        slow.setMaxRetries(0);
        // The 300 ms read timeout expires before the 1500 ms server delay, which gives -202.
        slow.setReadTimeout(300);
        assertEquals(-202, channel.execute(slow, null).getStatusCode());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request must fail with -200 before anything is sent, as the
        // unchanged hits count shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        int before = hits.get();
        assertEquals(-200, channel.execute(new RequestImpl(base + "/offline"), null).getStatusCode());
        assertEquals(before, hits.get());
    }

    @Test
    public void aRequestLongAfterTheAppWentToTheBackgroundIsRefused() {
        connectReaderService();
        // the refusal is for when reports are on, a switch nothing in the tree turns on
        NetworkConfig.setReportEnabled(true);
        try {
            // Starting and then stopping an activity puts the app in the background.
            Robolectric.buildActivity(Activity.class).setup().stop();
            assertTrue(GlobalAppRuntimeInfo.isAppBackground());
            // Moves the background entry time back by the TTL plus 1 ms, so the app counts as
            // backgrounded for longer than the TTL.
            AppLifecycle.lastEnterBackgroundTime -= NetworkConfig.getTtlMs() + 1;
            assertEquals(-205, new DefaultChannel(app).execute(new RequestImpl(base + "/bg"), null).getStatusCode());
            assertEquals(0, hits.get());
        } finally {
            NetworkConfig.setReportEnabled(false);
        }
    }

    @Test
    public void cachedAnswersAreServedAndRevalidatedAnswersStoredAgain() {
        connectReaderService();
        // entries is the in-memory store, and puts records every write made to it.
        final Map<String, CacheStore.CacheEntry> entries = new ConcurrentHashMap<>();
        final List<String> puts = new ArrayList<>();
        CacheStore store = new CacheStore() {
            public CacheEntry get(String url) { return entries.get(url); }
            public void put(String url, CacheEntry e) { puts.add(url); entries.put(url, e); }
            public void remove(String url) { entries.remove(url); }
            public void clear() { entries.clear(); }
        };
        // Marks only URLs containing /cached or /same as cacheable.
        CacheHandler handler = (url, headers) -> url.contains("/cached") || url.contains("/same");
        CacheRegistry.register(store, handler, 1);
        try {
            CacheStore.CacheEntry fresh = new CacheStore.CacheEntry();
            fresh.data = "from cache".getBytes();
            // An expiry one minute ahead makes the entry fresh, so it is served with status 200
            // and the server is never hit.
            fresh.expiryMillis = System.currentTimeMillis() + 60000;
            entries.put(base + "/cached", fresh);
            NetResponse r = new DefaultChannel(app).execute(new RequestImpl(base + "/cached"), null);
            assertEquals(200, r.getStatusCode());
            assertEquals("from cache", new String(r.getBody()));
            assertEquals(0, hits.get());

            // No expiry is set on this entry, so it is not treated as fresh; the server answers
            // /same with 304.
            CacheStore.CacheEntry stale = new CacheStore.CacheEntry();
            stale.data = "stale copy".getBytes();
            stale.responseHeaders = new java.util.HashMap<>();
            entries.put(base + "/same", stale);
            r = new DefaultChannel(app).execute(new RequestImpl(base + "/same"), null);
            // Revalidation reaches the server once, and the cached body comes back as a 200.
            assertEquals(1, hits.get());
            assertEquals(200, r.getStatusCode());
            assertEquals("stale copy", new String(r.getBody()));
            // The fresh entry was put into the map directly, so the single put comes from storing
            // the revalidated answer.
            assertEquals(1, puts.size());
        } finally {
            CacheRegistry.unregister(store);
        }
    }

    @Test
    public void hostsOfTheAlternateRulesAreSentByTheBackupTaskPastTheCache() {
        connectReaderService();
        CacheStore.CacheEntry fresh = new CacheStore.CacheEntry();
        fresh.data = "from cache".getBytes();
        fresh.expiryMillis = System.currentTimeMillis() + 60000;
        // This store returns the fresh entry for any URL, and the handler below marks every URL
        // cacheable.
        CacheStore store = new CacheStore() {
            public CacheEntry get(String url) { return fresh; }
            public void put(String url, CacheEntry e) { }
            public void remove(String url) { }
            public void clear() { }
        };
        CacheRegistry.register(store, (url, headers) -> true, 1);
        NetworkConfig.updateAlternateRules("{\"127.0.0.1\":[\"/alt\"]}");
        try {
            // the backup task sends the request itself: no sender chain, no cached answer
            NetResponse r = new DefaultChannel(app).execute(new RequestImpl(base + "/alt/x"), null);
            assertEquals("hello /alt/x", new String(r.getBody()));
            assertEquals(1, hits.get());
        } finally {
            NetworkConfig.updateAlternateRules(null);
            CacheRegistry.unregister(store);
        }
    }

    @Test
    public void cookiesAreKeptPerUrlAndTheSwitchTurnsThemOff() {
        String url = base + "/c";
        // The cookie is stored under the full URL and read back under the same key.
        net.garvevia.CookieHelper.setCookie(url, "k=v");
        assertEquals("k=v", net.garvevia.CookieHelper.getCookie(url));
        // With this switch off, reading the cookie is expected to give null; the finally block
        // turns it back on.
        NetworkConfig.setNotifyEnabled(false);
        try {
            assertNull(net.garvevia.CookieHelper.getCookie(url));
        } finally {
            NetworkConfig.setNotifyEnabled(true);
        }
    }

    @Test
    public void finishedRequestsFeedTheQualityMonitor() throws Exception {
        connectReaderService();
        NetResponse r = new DefaultChannel(app).execute(new RequestImpl(base + "/big"), null);
        // The whole 200 KiB body arrives.
        assertEquals(200 * 1024, r.getBody().length);
        // the sample is taken on the network thread right after the answer is handed on
        for (int i = 0; i < 40 && NetworkQualityMonitor.getNetworkScore() <= 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(NetworkQualityMonitor.getNetworkScore() > 0);
        // The fast transfer from loopback is expected to rate the network as Fast.
        assertSame(anet.channel.monitor.NetworkSpeed.Fast, NetworkQualityMonitor.getNetworkSpeed());
    }

    /** Records what a download reports. */
    private static class Result implements FileDownloader.DownloadListener {
        /**
         * Released by onFailed or onSuccess, whichever comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile int error;
        volatile String path;
        /**
         * Keeps the last finishLen reported, so after success it holds the full length.
         */
        volatile long progress;

        public void onFailed(int taskId, int errCode, String msg) {
            error = errCode;
            done.countDown();
        }

        public void onSuccess(int taskId, String filePath) {
            path = filePath;
            done.countDown();
        }

        public void onProgress(int taskId, long finishLen, long totallen) {
            progress = finishLen;
        }
    }

    @Test
    public void downloadWritesTheFileOverAStalePartAndReportsErrorsAndCancel() throws Exception {
        connectReaderService();
        FileDownloader downloader = FileDownloader.getInstance();
        // the separator test is a hidden string, so the folder is given with its separator
        String dir = new File(app.getFilesDir(), "dl").getPath() + "/";
        String url = base + "/file.bin";
        // a part left by an earlier try is replaced when the server answers the whole file
        try (FileOutputStream out = new FileOutputStream(new File(downloader.context.getCacheDir(), StringUtils.md5ToHex(url)))) {
            out.write("stale part".getBytes());
        }
        Result ok = new Result();
        downloader.startDownload(url, dir, "out.txt", ok);
        assertTrue(ok.done.await(10, TimeUnit.SECONDS));
        assertEquals(dir + "out.txt", ok.path);
        assertEquals("hello /file.bin", new String(Files.readAllBytes(new File(ok.path).toPath())));
        // The test server ignores any range request, so the whole 15 bytes of "hello /file.bin"
        // replace the 10-byte stale part.
        assertEquals(15, ok.progress);
        // without a listener the file is written all the same
        File quiet = new File(dir, "quiet.txt");
        downloader.startDownload(base + "/quiet.bin", dir, "quiet.txt", null);
        // With no listener there is no latch, so the test polls for up to 100 × 50 ms until the
        // file appears.
        for (int i = 0; i < 100 && !quiet.exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals("hello /quiet.bin", new String(Files.readAllBytes(quiet.toPath())));

        Result missing = new Result();
        // A null file name is accepted here; the 404 answer is reported as ERROR_BAD_RESPONSE.
        downloader.startDownload(base + "/missing.bin", dir, null, missing);
        assertTrue(missing.done.await(10, TimeUnit.SECONDS));
        assertEquals(FileDownloader.ERROR_BAD_RESPONSE, missing.error);

        // a part the server refuses to resume, and then fails to send whole, is no download
        String gone = base + "/gone.bin";
        try (FileOutputStream out = new FileOutputStream(new File(downloader.context.getCacheDir(), StringUtils.md5ToHex(gone)))) {
            out.write("stale part".getBytes());
        }
        Result refused = new Result();
        // The first request gets 416 and a later one gets 500, as set by the refusals counter, so
        // the download fails.
        downloader.startDownload(gone, dir, "gone.txt", refused);
        assertTrue(refused.done.await(10, TimeUnit.SECONDS));
        assertEquals(FileDownloader.ERROR_BAD_RESPONSE, refused.error);

        Result bad = new Result();
        // A bad URL gives an id of -1, and the error is checked right away without waiting, so it
        // is expected to be reported before startDownload returns.
        assertEquals(-1, downloader.startDownload("no url", dir, null, bad));
        assertEquals(FileDownloader.ERROR_BAD_URL, bad.error);

        Result canceled = new Result();
        // The id returned by startDownload is cancelled at once; the server's 1500 ms delay means
        // the download is still running, so cancellation must be reported within 1 s.
        downloader.cancelTask(downloader.startDownload(base + "/slow.bin", dir, null, canceled));
        assertTrue(canceled.done.await(1, TimeUnit.SECONDS));
        assertEquals(FileDownloader.ERROR_CANCELED, canceled.error);
    }
}
