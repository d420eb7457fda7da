/*
 * Stand-in for the push service's HTTP report and switch servers (outside servers), on loopback.
 * It takes any POST and answers from what it reads: 400 for an empty body, otherwise 200 with
 * {"code":0,"size":bytes read}. Each body it reads is kept in {@link #bodies}, its path in
 * {@link #paths}.
 */
package cn.jiguang.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer implements AutoCloseable {
    public final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            bodies.add(body);
            paths.add(exchange.getRequestURI().getPath());
            int status = body.length == 0 ? 400 : 200;
            byte[] answer = ("{\"code\":" + (status == 200 ? 0 : status) + ",\"size\":" + body.length + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
