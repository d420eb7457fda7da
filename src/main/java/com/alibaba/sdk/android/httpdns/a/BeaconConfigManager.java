/*
 * Starts a Beacon remote-configuration client and applies the configs it pushes to three switches:
 * statistics through a StatsSwitch, this manager's own enabled flag, and DebugSwitch. start builds
 * the client and attaches the update and error listeners. Each update goes through updateConfigs
 * and applyConfigs to applyConfig, which parses a JSON value and calls the matching apply method
 * for each field present. setStatsSwitch must be called before an update arrives, or the
 * statistics field has no effect.
 */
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

public class BeaconConfigManager {

    private Context mContext;

    /**
     * Volatile, so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile BeaconConfigManager instance;


    private StatsSwitch statsSwitch;

    public void setStatsSwitch(StatsSwitch listener) {
        this.statsSwitch = listener;
    }

    private Beacon beacon;

    public static BeaconConfigManager getInstance() {

        if (instance == null) {
            synchronized (BeaconConfigManager.class) {
                if (instance == null) {
                    instance = new BeaconConfigManager();
                }
            }
        }

        return instance;
    }

    private BeaconConfigManager() {
        mContext = null;
        statsSwitch = null;
        beacon = null;
        enabled = true;
    }

    /**
     * A null context leaves the manager unstarted, with no client and no listeners.
     */
    public void start(Context context, String sdkVersion) {
        mContext = context;

        if (mContext == null) {
            return;
        }

        Map<String, String> extras = new HashMap();
        extras.put(StringDecoder.decode(""), StringDecoder.decode(""));
        extras.put(StringDecoder.decode(""), sdkVersion);

        // The loop interval passed is 1000 * 60 * 60 * 2 = 7,200,000.
        beacon = new Beacon.Builder()
                .appKey(StringDecoder.decode(""))
                .appSecret(StringDecoder.decode(""))
                .loopInterval(1000 * 60 * 60 * 2)
                .extras(extras)
                .build();

        // The listeners are attached before start, so configs delivered once the client runs reach
        // applyConfigs.
        beacon.addUpdateListener(updateListener);
        beacon.addServiceErrListener(errListener);

        beacon.start(mContext.getApplicationContext());
    }

    public static void updateConfigs(BeaconConfigManager manager, List list) {
        manager.applyConfigs(list);
    }

    private boolean applyConfig(Beacon.Config config) {
        // Returns false for a null config or for a key that does not match, ignoring case;
        // applyConfigs has already filtered by the same key.
        if (config == null || !config.key.equalsIgnoreCase(StringDecoder.decode(""))) {
            return false;
        }

        String configString = config.value;
        if (configString == null) {
            // A config without a value counts as applied, with nothing changed.
            return true;
        }
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + configString);
        try {
            JSONObject jsonObject = new JSONObject(configString);
            // Each of the three fields is optional and applied only if present, in the order
            // statistics, enabled, debug. If a later field fails, the earlier ones stay applied
            // and the method returns false.
            if (jsonObject.has(StringDecoder.decode(""))) {
                this.applyStatsEnabled(jsonObject.getString(StringDecoder.decode("")));
            }

            if (jsonObject.has(StringDecoder.decode(""))) {
                this.applyEnabled(jsonObject.getString(StringDecoder.decode("")));
            }
            if (jsonObject.has(StringDecoder.decode(""))) {
                this.applyDebug(jsonObject.getString(StringDecoder.decode("")));
            }
        } catch (Exception e) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""), e);
            return false;
        }

        return true;
    }

    private void applyConfigs(List<Beacon.Config> configs) {
        if (configs == null || configs.size() == 0) {
            return;
        }
        // A config with a null key throws here. updateListener catches and prints the exception,
        // and the remaining configs in that list are skipped.
        for (Beacon.Config config : configs) {
            if (config.key.equalsIgnoreCase(StringDecoder.decode(""))) {
                applyConfig(config);
            }
        }
    }

    private boolean applyStatsEnabled(String enabledString) {
        // Without a StatsSwitch the value is ignored and false is returned.
        if (enabledString == null || statsSwitch == null) {
            return false;
        }

        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + enabledString);
        // Only a case-insensitive match with the expected text turns statistics off; any other
        // value turns them on.
        if (enabledString.equalsIgnoreCase(StringDecoder.decode(""))) {
            statsSwitch.setStatsEnabled(false);
        } else {
            statsSwitch.setStatsEnabled(true);
        }
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts true and changes only through applyEnabled. The constructor, which runs after this
     * initializer, sets it true again.
     */
    private boolean enabled = true;

    private void applyEnabled(String enabled) {

        if (enabled == null) {
            return;
        }
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + enabled);

        // False only on a case-insensitive match, true for any other value.
        this.enabled = !enabled.equalsIgnoreCase(StringDecoder.decode(""));
    }

    private void applyDebug(String debugValue) {
        if (debugValue != null) {
            // Here the match is case-sensitive, so only the exact text turns debugging off. The
            // new state is then logged through HttpDnsLog, which prints only when debugging is on.
            DebugSwitch.setEnabled(!StringDecoder.decode("").equals(debugValue));
            HttpDnsLog.e(StringDecoder.decode("") + DebugSwitch.isEnabled());
        }
    }

    private final Beacon.OnUpdateListener updateListener = new Beacon.OnUpdateListener() {
        @Override
        public void onUpdate(List<Beacon.Config> configs) {
            try {
                BeaconConfigManager.updateConfigs(BeaconConfigManager.this, configs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Beacon.OnServiceErrListener errListener = new Beacon.OnServiceErrListener() {
        @Override
        public void onErr(Beacon.Error error) {
            Log.e(StringDecoder.decode(""), StringDecoder.decode("") + error.errCode + StringDecoder.decode("") + error.errMsg);
        }
    };

}
