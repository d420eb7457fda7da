/*
 * Stand-in for the device-security SDK's backend (not available), started by tests on 127.0.0.1 and
 * reached through the base URL setting {@link HttpClient#BASE_URL_PROPERTY}.
 * A request that carries parameters (id+token, config) is answered with an id derived from the sender's
 * user id and a new token, under the names {@link SessionManager} keeps them; any other body is an uploaded
 * report and is acknowledged with its digest. Encrypted bodies (marked by {@link AuthRequest#ENCRYPT_HEADER}, or
 * not JSON text) are decrypted and answered encrypted; a body that can't be read gets 400.
 */
package app.network.http;

import app.auth.provider.AuthRequest;
import app.identity.SessionManager;
import app.sdk.core.crypto.ByteCipher;
import securitycore.module.common.support.util.text.crypto.DigestHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class SdkBackendServer {
    /** The bodies received, decrypted. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SdkBackendServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            String body = new String(bytes.toByteArray(), "UTF-8");
            // encrypted when the header says so or when the body is no JSON text
            boolean encrypted = Boolean.parseBoolean(exchange.getRequestHeaders().getFirst(AuthRequest.ENCRYPT_HEADER))
                    || !body.startsWith("{");
            if (encrypted) {
                body = new String(ByteCipher.decrypt(bytes.toByteArray()), "UTF-8");
            }
            received.add(body);
            JSONObject answer = new JSONObject();
            JSONObject request = body.startsWith("{") ? new JSONObject(body) : null;
            if (request != null && request.optJSONObject("params") != null) {
                answer.put(SessionManager.idKey, DigestHelper.digestHex(request.optString("userId")));
                answer.put(SessionManager.tokenKey, UUID.randomUUID().toString());
            } else {
                answer.put("digest", DigestHelper.digestHex(body));
            }
            byte[] out = answer.toString().getBytes("UTF-8");
            if (encrypted) {
                out = ByteCipher.encrypt(out);
                exchange.getResponseHeaders().set(AuthRequest.ENCRYPT_HEADER, "true");
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }
}
