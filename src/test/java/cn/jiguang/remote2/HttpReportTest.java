/*
 * Posts report bytes with HttpSender.postBytes to a local ReportServer and checks both the
 * HttpResult code and the bodies the server recorded. An accepted post gives code 0, and the exact
 * bytes arrive once. An empty body that the server refuses gives -2 after a single attempt.
 */
package cn.jiguang.remote2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.jiguang.standin.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP report path (HttpSender over net.HttpUtils) against the loopback report server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpReportTest {

    @Test
    public void reportBytesArePostedAndAccepted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] report = "{\"events\":[1,2,3]}".getBytes("UTF-8");
        // try-with-resources closes the server even when an assertion fails.
        try (ReportServer server = new ReportServer()) {
            HttpResult result = HttpSender.postBytes(context, server.url("/v3/report"), report, 1, 3, 1);
            assertEquals(0, result.getCode());
            assertEquals(1, server.bodies.size());
            // The server received exactly the bytes that were sent, byte for byte.
            assertArrayEquals(report, server.bodies.get(0));
        }
    }

    @Test
    public void rejectedOrUnreachablePostIsAFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ReportServer server = new ReportServer()) {
            // an empty report is refused by the server (400): no retry, a failure
            HttpResult rejected = HttpSender.postBytes(context, server.url("/v3/report"), new byte[0], 1, 3, 1);
            assertEquals(-2, rejected.getCode());
            // A single recorded body shows that the refused post was not retried.
            assertEquals(1, server.bodies.size());
        }
    }
}
