/*
 * A plain holder of public fields with no logic. Unset values stay at 0, false or null, so readers
 * must expect null lists and a null event map.
 */
package cn.jiguang.config;

import java.util.HashMap;
import java.util.List;

/** The push-app discovery settings from the server's config (config2/ConfigHelper fills them). */
public class ReportConfig {
    public long interval;
    public long cacheTime;
    public long expireTime;
    public long pollInterval;
    public long timeout;
    public long retryInterval;
    public boolean enableNetwork;
    public boolean enableLocation;
    public boolean enableDebug;
    public boolean enableLog;
    public boolean enableUpload;
    public boolean enableBoot;
    public boolean enableScreen;
    public boolean forceSend;
    public boolean forceWrite;
    public int sendCount;
    public int maxRetry;
    public int level;
    /**
     * Null until some code assigns it; the class never creates the map itself.
     */
    public HashMap<String, EventRecord> eventMap;
    public String name;
    public List<String> whitelist;
    public List<String> blacklist;
    public List<String> packageList;
}
