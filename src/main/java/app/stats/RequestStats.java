/*
 * Holds a serializable per-request summary of result, timing and size fields. updateFrom copies a
 * subset of values from a RequestStatistic and derives ipPort and recSpeed. toLogString renders
 * the current fields in a fixed order. toString memoizes that rendering in cachedString, so
 * updateFrom must run before the first toString if the output is to show the copied values.
 */
package app.stats;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.StringUtils;

import codec.text.decode.StringDecoder;

import java.io.Serializable;

public class RequestStats implements Serializable, Cloneable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
     * compatible; changing it breaks deserializing existing data.
     */
    private static final long serialVersionUID = -3538602124202475612L;

    public String protocolType;

    public boolean success;

    public int statusCode;

    public String host;

    public String ipPort;

    @Deprecated
    public String legacyAddress;

    @Deprecated
    public int legacyPort;

    @Deprecated
    public String legacyTraceId;

    @Deprecated
    public boolean legacyFlag;

    public boolean isSSL;

    public int retryTimes;

    @Deprecated
    public int legacyRetryCount;

    @Deprecated
    public int legacyStatus;

    @Deprecated
    public long legacyStart;

    @Deprecated
    public long legacyEnd;

    /**
     * request total cost time
     */
    public long oneWayTime;

    /**
     * cache cost time
     */
    public long cacheTime;

    @Deprecated
    public long legacyCost;

    @Deprecated
    public long legacyDuration;

    /**
     * connect cost time
     */
    public long connectTime;

    @Deprecated
    public long legacyWait;

    public long processTime;

    /**
     * before send
     */
    public long sendBeforeTime;

    /**
     * first data
     */
    public long firstDataTime;

    /**
     * rec date time
     */
    public long recDataTime;

    @Deprecated
    public long legacyCount;

    /**
     * server cost time
     */
    public long serverRT;

    /**
     * service cost time
     */
    public long serviceTransmissionTime;

    @Deprecated
    public long legacyLatency;

    public long sendDataSize;

    public long recDataSize;

    @Deprecated
    public long legacyBytes;

    /**
     * receive speed
     */
    public long recSpeed;

    @Deprecated
    public String legacyMessage;

    public String locationUrl;

    /**
     * Strings start empty and numbers at zero, so a fresh instance logs no null for them;
     * legacyTraceId, locationUrl and cachedString are left null.
     */
    public RequestStats() {
        protocolType = "";
        success = false;
        statusCode = 0;
        host = "";
        ipPort = "";
        legacyAddress = "";
        legacyPort = 0;
        legacyFlag = false;
        isSSL = false;
        retryTimes = 0;
        legacyRetryCount = 0;
        legacyStatus = 0;
        legacyStart = 0L;
        legacyEnd = 0L;
        oneWayTime = 0L;
        cacheTime = 0L;
        legacyCost = 0L;
        legacyDuration = 0L;
        connectTime = 0L;
        legacyWait = 0L;
        processTime = 0L;
        sendBeforeTime = 0L;
        firstDataTime = 0L;
        recDataTime = 0L;
        legacyCount = 0L;
        serverRT = 0L;
        serviceTransmissionTime = 0L;
        legacyLatency = 0L;
        sendDataSize = 0L;
        recDataSize = 0L;
        legacyBytes = 0L;
        recSpeed = 0L;
        legacyMessage = "";
    }

    public void updateFrom(RequestStatistic statistic) {
        // A null statistic leaves every field unchanged.
        if (statistic == null) {
            return;
        }
        this.statusCode = statistic.statusCode;
        this.protocolType = statistic.protocolType;
        // Only ret == 1 counts as success; any other value, including 0, is failure.
        this.success = statistic.ret == 1 ? true : false;
        this.host = statistic.host;
        // ipPort is rewritten only when ip is non-null and port is nonzero; otherwise the previous
        // value, initially empty, stays.
        if (statistic.ip != null && statistic.port != 0) {
            this.ipPort = String.format(StringDecoder.decode(""), statistic.ip, statistic.port);
        }
        this.retryTimes = statistic.retryTimes;
        this.isSSL = statistic.isSSL;

        // connectTime and serviceTransmissionTime are not copied here, so they keep whatever was
        // assigned to them directly.
        this.oneWayTime = statistic.oneWayTime;
        this.cacheTime = statistic.cacheTime;
        this.processTime = statistic.processTime;
        this.sendBeforeTime = statistic.sendBeforeTime;
        this.firstDataTime = statistic.firstDataTime;
        this.recDataTime = statistic.recDataTime;

        this.sendDataSize = statistic.sendDataSize;
        this.recDataSize = statistic.recDataSize;
        this.serverRT = statistic.serverRT;
        // recSpeed is integer division of recDataSize by recDataTime, so 5000 and 200 give 25 and
        // 999 and 1000 give 0. A zero time falls back to recDataSize itself, which avoids division
        // by zero.
        recSpeed = recDataTime != 0 ? recDataSize / recDataTime : recDataSize;

        this.locationUrl = statistic.locationUrl;
    }


    public String toLogString() {
        // The capacity of 128 only presizes the builder; longer output grows it.
        StringBuilder sb = new StringBuilder(128);
        sb.append(StringDecoder.decode("")).append(success)
                .append(StringDecoder.decode("")).append(host)
                .append(StringDecoder.decode("")).append(statusCode)
                .append(StringDecoder.decode("")).append(protocolType)
                .append(StringDecoder.decode("")).append(oneWayTime)
                .append(StringDecoder.decode("")).append(ipPort)
                .append(StringDecoder.decode("")).append(isSSL)
                .append(StringDecoder.decode("")).append(cacheTime)
                .append(StringDecoder.decode("")).append(processTime)
                .append(StringDecoder.decode("")).append(sendBeforeTime)
                .append(StringDecoder.decode("")).append(connectTime)
                .append(StringDecoder.decode("")).append(firstDataTime)
                .append(StringDecoder.decode("")).append(recDataTime)
                .append(StringDecoder.decode("")).append(serverRT)
                .append(StringDecoder.decode("")).append(serviceTransmissionTime)
                .append(StringDecoder.decode("")).append(sendDataSize)
                .append(StringDecoder.decode("")).append(recDataSize)
                .append(StringDecoder.decode("")).append(recSpeed)
                .append(StringDecoder.decode("")).append(retryTimes);
        return sb.toString();
    }

    /**
     * Public cache of toLogString; once it is non-blank, later field changes do not appear in
     * toString until it is set to null or blank.
     */
    public String cachedString;

    @Override
    public String toString() {
        if (StringUtils.isBlank(cachedString)) {
            cachedString = toLogString();
        }
        // Each call wraps the cached text in the same prefix and suffix.
        return StringDecoder.decode("") + cachedString + StringDecoder.decode("");
    }
}
