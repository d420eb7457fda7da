/*
 * Checks TokenClient against a local TokenServer. A system property points the client at the
 * server in place of the address its caller passes; the app key must reach the server and the
 * answer must come back whole with its signature header. A fetch that cannot connect, or that
 * speaks TLS to a plain HTTP server, must give null rather than throw, and TolerantTrustManager
 * must reject an empty chain.
 */
package com.umeng.ut.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.umeng.ut.util.HmacHasher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class TokenCheckTest {

    @After
    public void clearSetting() {
        // The URL property is JVM-wide, so it is cleared after each test to stop it redirecting
        // later ones.
        System.clearProperty(TokenClient.URL_PROPERTY);
    }

    @Test
    public void tokenClientPostsTheAppKeyAndHandsBackTheAnswerWithItsSignature() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TokenServer server = new TokenServer()) {
            System.setProperty(TokenClient.URL_PROPERTY, server.url());
            // the caller (StartupTokenCheckTask) passes a hidden address; the setting replaces it
            TokenResult result = TokenClient.fetch("", "app-key", true);
            assertEquals("app-key", server.lastAppKey());
            // the body is read whole: one JSON object, nothing cut or added
            String body = new String(result.data, "UTF-8");
            assertEquals(body, new JSONObject(body).toString());
            // the signature header as sent for this body (empty: HmacHasher's digest name and key are hidden)
            assertEquals(HmacHasher.sign(body), result.signature);
        }
    }

    @Test
    public void noAnswerWithoutServerOrOverTlsToAPlainServer() throws Exception {
        String url;
        try (TokenServer server = new TokenServer()) {
            url = server.url();
            // With the scheme switched to https the client tries a TLS handshake with a server
            // that only speaks plain HTTP.
            System.setProperty(TokenClient.URL_PROPERTY, url.replace("http:", "https:"));
            assertNull(TokenClient.fetch("", "app-key", true));
        }
        // The server is closed by now, so the same plain URL finds nothing listening and the fetch
        // gives null as well.
        System.setProperty(TokenClient.URL_PROPERTY, url);
        assertNull(TokenClient.fetch("", "app-key", true));
    }

    @Test
    public void trustManagerRefusesAnEmptyChain() throws Exception {
        try {
            // An empty array must throw IllegalArgumentException; reaching fail() means it was
            // accepted.
            new TolerantTrustManager().checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
