/*
 * Builds dynamic proxies whose method calls become blocking HTTP POSTs. invoke encodes each call
 * with FormRpcRequest, post sends it to the gateway URL read from RpcParams at that moment, and
 * JsonRpcResponse parses the reply into the method's generic return type. Failures surface as the
 * unchecked RpcException.
 */
package com.alipay.android.phone.mrpc.core;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.model.FormRpcRequest;
import com.alipay.android.phone.mrpc.core.model.JsonRpcResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * RPC over HTTP: each call of a service method posts a form request (operation = method name, the arguments
 * as a JSON array) to the gateway and maps the JSON answer to the method's return type.
 */
public final class HttpRpcFactory implements RpcFactory {
    private static final int FORM_TYPE = 1;
    private final Context context;

    public HttpRpcFactory(Context context) {
        this.context = context;
    }

    @Override
    public final <T> T getRpcProxy(Class<T> service, final RpcParams params) {
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Methods declared by Object are answered locally and never sent: toString gives
                // the interface name, and the others get null.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("toString") ? service.getName() : null;
                }
                byte[] body = new FormRpcRequest(FORM_TYPE, method.getName(), args).encode();
                // params is read on every call, so changing the gate URL later redirects existing
                // proxies. The calling thread blocks for the whole round trip, and Android forbids
                // network access on the main thread.
                return new JsonRpcResponse(method.getGenericReturnType(), post(params.getGateUrl(), body)).parse();
            }
        }));
    }

    private static byte[] post(String gateUrl, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(gateUrl).openConnection();
            // Connecting is capped at 15 s and each read at 30 s; exceeding either ends as an
            // RpcException with code 2.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is raised with that status as its code, so a 502 gives
                // code 502.
                throw new RpcException(code, conn.getResponseMessage());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Reads until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            return bytes.toByteArray();
        } catch (RpcException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure, including a null or malformed URL, becomes code 2 with the
            // original exception as cause.
            throw new RpcException(2, String.valueOf(e), e);
        } finally {
            // The connection is released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
