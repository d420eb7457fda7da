package com.umeng.ut.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.umeng.ut.utdid.ResponseVerifier;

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
        System.clearProperty(TokenClient.URL_PROPERTY);
    }

    @Test
    public void tokenCheckReachesTheServerAndRejectsTheAnswerSignedWithTheHiddenKey() throws Exception {
        try (TokenServer server = new TokenServer()) {
            System.setProperty(TokenClient.URL_PROPERTY, server.url());
            // the caller (StartupTokenCheckTask) passes a hidden address; the setting replaces it
            TokenResult result = TokenClient.fetch("", "app-key", true);
            assertEquals("app-key", server.lastAppKey());
            JSONObject body = new JSONObject(new String(result.data, "UTF-8"));
            assertEquals(TokenServer.TTL, body.getJSONObject("data").getLong("ttl"));
            assertEquals(24, body.getJSONObject("data").getString("utdid").length());
            // HmacHasher's digest name and key are hidden: every signature is empty and none is accepted
            assertEquals("", result.signature);
            assertFalse(ResponseVerifier.verify(result));
        }
    }

    @Test
    public void noAnswerWithoutServerOrOverTlsToAPlainServer() throws Exception {
        String url;
        try (TokenServer server = new TokenServer()) {
            url = server.url();
            System.setProperty(TokenClient.URL_PROPERTY, url.replace("http:", "https:"));
            assertNull(TokenClient.fetch("", "app-key", true));
        }
        System.setProperty(TokenClient.URL_PROPERTY, url);
        assertNull(TokenClient.fetch("", "app-key", true));
    }

    @Test
    public void trustManagerRefusesAnEmptyChain() throws Exception {
        try {
            new TolerantTrustManager().checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
