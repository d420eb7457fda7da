/*
 * Stand-in for the remote-config server that Beacon polls, for tests on loopback: it keeps the
 * configs of each app key ({@link #put}) and answers a POST {"appKey": k, ...} with those of k as
 * [{"key", "value"}, ...], or 403 for an app key it does not know.
 */
package com.alibaba.sdk.android.beacon;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONArray> configs = new ConcurrentHashMap<>();

    public ConfigServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                JSONArray answer = configs.get(new JSONObject(body.toString("UTF-8")).optString("appKey"));
                if (answer == null) {
                    exchange.sendResponseHeaders(403, -1);
                    return;
                }
                byte[] bytes = answer.toString().getBytes("UTF-8");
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

    public void put(String appKey, String key, String value) throws Exception {
        configs.computeIfAbsent(appKey, k -> new JSONArray()).put(new JSONObject().put("key", key).put("value", value));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
