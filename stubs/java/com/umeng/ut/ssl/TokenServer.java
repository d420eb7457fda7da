/*
 * Stand-in for the id SDK's token server, for tests on loopback: each POST carries an app key; the
 * answer is {"code": 0, "data": {"utdid": 24 chars from the SHA-256 of the key, "ttl": seconds}},
 * signed in the "signature" header the way SignedPacket checks it (HmacHasher, the SDK's key).
 */
package com.umeng.ut.ssl;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.umeng.ut.util.HmacHasher;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Loopback HTTP server on a free port answering any path: the request body is kept as lastAppKey,
 * its SHA-256's first 18 bytes give a 24-character Base64 utdid, TTL is 604800 seconds, and the
 * answer is signed in a header.
 */
public class TokenServer implements AutoCloseable {
    public static final long TTL = 7 * 24 * 3600;
    private final HttpServer server;
    private volatile String lastAppKey;

    public TokenServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                lastAppKey = body.toString("UTF-8");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray());
                JSONObject data = new JSONObject()
                        .put("utdid", Base64.encodeToString(Arrays.copyOf(digest, 18), Base64.NO_WRAP))
                        .put("ttl", TTL);
                String answer = new JSONObject().put("code", 0).put("data", data).toString();
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().add(TokenClient.SIGNATURE_HEADER, HmacHasher.sign(answer));
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public String lastAppKey() {
        return lastAppKey;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
