/*
 * Common base for the statistics records: it captures a network name at construction, holds
 * timing, net type and a counter set by subclasses or callers, and serialises them in toJson on
 * top of the fields a subclass adds through buildJson. Callers run markStart and markEnd around
 * the measured work before toJson, since the duration is only computed from them at serialisation.
 */
package cn.jiguang.stat2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.report.CacheTask;
import cn.jiguang.util2.NetworkUtils;

import guard.strings.decoder.StringDecoder;

import cn.jiguang.log3.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStat extends CacheTask {
    private int errorCode;
    private long duration;
    private int netType;
    private int sentCount;
    private long startTime;
    private long endTime;
    private String networkName;
    private String appVersion;

    public BaseStat(Context context, String name) {
        super(name);
        this.networkName = StringDecoder.decode("");
        this.appVersion = StringDecoder.decode("");
        // The network type name is used unless a non-empty operator name is available, which then
        // replaces it.
        this.networkName = NetworkUtils.getNetworkTypeName(context);
        String networkOperator = NetworkUtils.getNetworkOperator(context);
        if (!TextUtils.isEmpty(networkOperator)) {
            this.networkName = networkOperator;
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            // Recomputed on each call from the latest markStart and markEnd, e.g. start 1000 and
            // end 1250 give 250.
            this.duration = this.endTime - this.startTime;
            JSONObject json = buildJson();
            json.put(StringDecoder.decode(""), this.networkName);
            json.put(StringDecoder.decode(""), this.appVersion);
            json.put(StringDecoder.decode(""), this.errorCode);
            json.put(StringDecoder.decode(""), this.duration);
            json.put(StringDecoder.decode(""), this.netType);
            json.put(StringDecoder.decode(""), this.sentCount);
            json.put(StringDecoder.decode(""), this.sentCount);
            return json;
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            // Returns null instead of a partial object when any put fails, so callers must handle
            // null.
            return null;
        }
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public abstract JSONObject buildJson() throws JSONException;

    public void setSentCount(int benchmark) {
        this.sentCount = benchmark;
    }

    public void markStart() {
        this.startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        this.endTime = System.currentTimeMillis();
    }
}
