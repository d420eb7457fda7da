/*
 * Stand-in for the remote-config client library (not in this build). start() posts
 * {"appKey", "extras"} to the config server named by the system property {@value #URL_PROPERTY}
 * (none: a service error), then again every loop interval, and hands the answer
 * [{"key", "value"}, ...] to the update listeners; failures go to the error listeners.
 */
package com.alibaba.sdk.android.beacon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Beacon {
    public static final String URL_PROPERTY = "com.alibaba.sdk.android.beacon.url";

    private final Builder builder;
    private final List<OnUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final List<OnServiceErrListener> errListeners = new CopyOnWriteArrayList<>();

    private Beacon(Builder builder) {
        this.builder = builder;
    }

    public void addUpdateListener(OnUpdateListener l) {
        updateListeners.add(l);
    }

    public void addServiceErrListener(OnServiceErrListener l) {
        errListeners.add(l);
    }

    public void start(Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    poll();
                    try {
                        Thread.sleep(Math.max(builder.loopInterval, 1000));
                    } catch (InterruptedException e) {
                        return;
                    }
                } while (true);
            }
        }, "beacon");
        t.setDaemon(true);
        t.start();
    }

    void poll() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            fail(new Error("NO_SERVER", "no config server set"));
            return;
        }
        HttpURLConnection conn = null;
        try {
            JSONObject request = new JSONObject();
            request.put("appKey", builder.appKey);
            request.put("extras", new JSONObject(builder.extras));
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(new Error(String.valueOf(code), conn.getResponseMessage()));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[2048];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            JSONArray array = new JSONArray(body.toString("UTF-8"));
            List<Config> configs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                configs.add(new Config(o.getString("key"), o.optString("value", null)));
            }
            for (OnUpdateListener l : updateListeners) {
                l.onUpdate(configs);
            }
        } catch (Exception e) {
            fail(new Error("IO", String.valueOf(e)));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void fail(Error error) {
        for (OnServiceErrListener l : errListeners) {
            l.onErr(error);
        }
    }

    public static class Builder {
        String appKey;
        String appSecret;
        int loopInterval;
        Map<String, String> extras;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder loopInterval(int loopInterval) {
            this.loopInterval = loopInterval;
            return this;
        }

        public Builder extras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Beacon build() {
            return new Beacon(this);
        }
    }

    public static class Config {
        public final String key;
        public final String value;

        public Config(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Error {
        public final String errCode;
        public final String errMsg;

        public Error(String errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }

    public interface OnUpdateListener {
        void onUpdate(List<Config> configs);
    }

    public interface OnServiceErrListener {
        void onErr(Error error);
    }
}
