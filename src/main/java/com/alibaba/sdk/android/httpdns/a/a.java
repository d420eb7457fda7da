package com.alibaba.sdk.android.httpdns.a;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.beacon.Beacon;
import com.alibaba.sdk.android.httpdns.DebugSwitch;
import com.alibaba.sdk.android.httpdns.stats.StatsSwitch;
import com.alibaba.sdk.android.httpdns.HttpDnsLog;

import shell.text.codec.StringDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class a {

    private Context mContext;

    private static volatile a a_4;


    private StatsSwitch a_5;

    public void a(StatsSwitch listener) {
        this.a_5 = listener;
    }

    private Beacon a_6;

    public static a a() {

        if (a_4 == null) {
            synchronized (a.class) {
                if (a_4 == null) {
                    a_4 = new a();
                }
            }
        }

        return a_4;
    }

    private a() {
        mContext = null;
        a_5 = null;
        a_6 = null;
        m = true;
    }

    public void c(Context context, String sdkVersion) {
        mContext = context;

        if (mContext == null) {
            return;
        }

        Map<String, String> extras = new HashMap();
        extras.put(StringDecoder.decode(""), StringDecoder.decode(""));
        extras.put(StringDecoder.decode(""), sdkVersion);

        a_6 = new Beacon.Builder()
                .appKey(StringDecoder.decode(""))
                .appSecret(StringDecoder.decode(""))
                .loopInterval(1000 * 60 * 60 * 2)
                .extras(extras)
                .build();

        a_6.addUpdateListener(a_7);
        a_6.addServiceErrListener(a_8);

        a_6.start(mContext.getApplicationContext());
    }

    public static void a(a instance, List list) {
        instance.b(list);
    }

    private boolean a(Beacon.Config config) {
        if (config == null || !config.key.equalsIgnoreCase(StringDecoder.decode(""))) {
            return false;
        }

        String configString = config.value;
        if (configString == null) {
            return true;
        }
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + configString);
        try {
            JSONObject jsonObject = new JSONObject(configString);
            if (jsonObject.has(StringDecoder.decode(""))) {
                this.f(jsonObject.getString(StringDecoder.decode("")));
            }

            if (jsonObject.has(StringDecoder.decode(""))) {
                this.i(jsonObject.getString(StringDecoder.decode("")));
            }
            if (jsonObject.has(StringDecoder.decode(""))) {
                this.j(jsonObject.getString(StringDecoder.decode("")));
            }
        } catch (Exception e) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            return false;
        }

        return true;
    }

    private void b(List<Beacon.Config> configs) {
        if (configs == null || configs.size() == 0) {
            return;
        }
        for (Beacon.Config config : configs) {
            if (config.key.equalsIgnoreCase(StringDecoder.decode(""))) {
                a(config);
            }
        }
    }

    private boolean f(String enabledString) {
        if (enabledString == null || a_5 == null) {
            return false;
        }

        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + enabledString);
        if (enabledString.equalsIgnoreCase(StringDecoder.decode(""))) {
            a_5.setStatsEnabled(false);
        } else {
            a_5.setStatsEnabled(true);
        }
        return true;
    }

    public boolean f() {
        return m;
    }

    private boolean m = true;

    private void i(String enabled) {

        if (enabled == null) {
            return;
        }
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + enabled);

        this.m = !enabled.equalsIgnoreCase(StringDecoder.decode(""));
    }

    private void j(String debugValue) {
        if (debugValue != null) {
            DebugSwitch.setEnabled(!StringDecoder.decode("").equals(debugValue));
            HttpDnsLog.e(StringDecoder.decode("") + DebugSwitch.isEnabled());
        }
    }

    private final Beacon.OnUpdateListener a_7 = new Beacon.OnUpdateListener() {
        @Override
        public void onUpdate(List<Beacon.Config> configs) {
            try {
                a.a(a.this, configs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Beacon.OnServiceErrListener a_8 = new Beacon.OnServiceErrListener() {
        @Override
        public void onErr(Beacon.Error error) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode("") + error.errCode + StringDecoder.decode("") + error.errMsg);
        }
    };

}
