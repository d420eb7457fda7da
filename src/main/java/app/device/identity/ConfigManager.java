/*
 * Holds a process-wide configuration object whose fields start from compile-time defaults and are
 * then replaced by settings from JSON. getInstance builds the single instance once and applies the
 * flat JSON cached in PrefStore under CONFIG_CACHE_KEY. fetchAsync gets a TokenPair on a
 * background thread, takes the object under KEY_WRAPPER from its payload, applies it, and writes
 * the resulting fields back to the cache in flat form through toJson. The cached and fetched
 * formats differ only by that wrapper, so both paths end in applyJsonObject.
 */
package app.device.identity;

import android.content.Context;
import android.text.TextUtils;

import sdk.common.strings.StringDecoder;
import app.auth.provider.TokenPair;
import app.auth.provider.impl.DefaultAuthProvider;
import app.device.PrefStore;
import app.device.TraceLogger;
import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理类：支持默认值、异步拉取、持久化和 JSON 解析。
 */
public final class ConfigManager {

    /**
     * Inclusive bounds checked by getTimeoutMs; the 10000 ms default lies inside them.
     */
    private static final int MIN_TIMEOUT_MS = 1000;
    private static final int MAX_TIMEOUT_MS = 20000;
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final boolean ENABLE_BATCH = true;
    private static final boolean ENABLE_PRELOAD_DEFAULT = false;
    private static final boolean ENABLE_LEGACY = false;
    private static final boolean ENABLE_FALLBACK = true;
    private static final boolean ENABLE_EXPERIMENT = false;
    private static final boolean ENABLE_METRICS = false;
    private static final boolean ENABLE_CACHE_WRITE = true;
    private static final boolean ENABLE_DEFAULT = true;

    /**
     * Read only through getTimeoutMs, so a stored out-of-range value is never handed to callers as
     * is.
     */
    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    private boolean enabled = ENABLE_LEGACY | false;
    private static final String DEFAULT_HOST = StringDecoder.decode("");
    private String host = DEFAULT_HOST;
    /**
     * Starts at 10000 / 1000 = 10.
     */
    private int retryCount = DEFAULT_TIMEOUT_MS / 1000;
    private boolean cacheEnabled = ENABLE_BATCH && true;
    private boolean sslVerify = ENABLE_FALLBACK | true;
    public boolean debug = ENABLE_DEFAULT && false;
    private boolean verbose = ENABLE_EXPERIMENT & false;
    private boolean trackingEnabled = ENABLE_BATCH | true;
    private boolean reportEnabled = ENABLE_LEGACY ^ true;
    private String endpoint = "";
    private boolean compression = ENABLE_METRICS && false;
    private boolean strictMode = ENABLE_EXPERIMENT || false;
    private boolean preload = ENABLE_PRELOAD_DEFAULT;
    private boolean batching = ENABLE_BATCH && false;
    /**
     * Stays null until a JSON source supplies a KEY_RULES array; a parsed but empty array yields
     * an empty list instead.
     */
    private List<ConfigRule> rules = null;

    /**
     * Created lazily by getInstance; the fetch thread later writes its fields in place.
     */
    private static ConfigManager instance;
    /**
     * Passed as the PrefStore default, so a missing cache entry reaches applyJsonString as null
     * and is ignored by the empty check.
     */
    private static final String UNSET_VALUE = null;
    private static final String CONFIG_CACHE_KEY = StringDecoder.decode("");
    private static final String TAG = StringDecoder.decode("");
    private static final String KEY_WRAPPER = StringDecoder.decode("");
    private static final String KEY_TIMEOUT = StringDecoder.decode("");
    private static final String KEY_ENABLED = StringDecoder.decode("");
    private static final String KEY_HOST = StringDecoder.decode("");
    private static final String KEY_RETRY_COUNT = StringDecoder.decode("");
    private static final String KEY_RULES = StringDecoder.decode("");
    private static final String KEY_CACHE = StringDecoder.decode("");
    private static final String KEY_SSL_VERIFY = StringDecoder.decode("");
    private static final String KEY_VERBOSE = StringDecoder.decode("");
    private static final String KEY_TRACKING = StringDecoder.decode("");
    private static final String KEY_REPORT = StringDecoder.decode("");
    private static final String KEY_ENDPOINT = StringDecoder.decode("");
    private static final String KEY_COMPRESSION = StringDecoder.decode("");
    private static final String KEY_STRICT = StringDecoder.decode("");
    private static final String KEY_PRELOAD = StringDecoder.decode("");
    private static final String KEY_BATCHING = StringDecoder.decode("");

    public static ConfigManager getInstance() {
        // The cache is loaded only when the instance is first created, so later calls never reread
        // PrefStore.
        if (instance == null) {
            instance = new ConfigManager();
            instance.loadCachedConfig();
        }
        return instance;
    }

    // The fetched payload carries the configuration inside a wrapper object.
    private void applyWrappedJson(String jsonString) {
        // Empty or null input leaves every field unchanged; any parse failure is logged and
        // swallowed, so callers cannot tell whether anything was applied.
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject value = new JSONObject(jsonString).optJSONObject(KEY_WRAPPER);
                // A payload without a KEY_WRAPPER object is only warned about and changes no
                // field.
                if (value != null) {
                    applyJsonObject(value);
                } else {
                    TraceLogger.logWarning(TAG, StringDecoder.decode(""));
                }
            }
        } catch (Throwable throwable) {
            TraceLogger.logException(throwable);
        }
    }

    /**
     * Every field is overwritten: a key missing from the object resets its field to the default
     * instead of keeping the previous value. For example, JSON with only KEY_TIMEOUT set to 5000
     * still resets retryCount to 10, rules to null and host to DEFAULT_HOST.
     */
    private void applyJsonObject(JSONObject jsonObject) {
        // Math.min(20000, 10000) gives a 10000 default; no range check happens here, only on read.
        this.timeoutMs = jsonObject.optInt(KEY_TIMEOUT, Math.min(MAX_TIMEOUT_MS, DEFAULT_TIMEOUT_MS));
        this.enabled = jsonObject.optBoolean(KEY_ENABLED, ENABLE_LEGACY | false);
        // Surrounding whitespace is stripped from the host, including the default.
        this.host = jsonObject.optString(KEY_HOST, DEFAULT_HOST).trim();
        this.retryCount = jsonObject.optInt(KEY_RETRY_COUNT, DEFAULT_TIMEOUT_MS / 1000);
        this.rules = ConfigRule.parseList(jsonObject.optJSONArray(KEY_RULES));
        this.cacheEnabled = jsonObject.optBoolean(KEY_CACHE, ENABLE_BATCH & ENABLE_FALLBACK);
        this.sslVerify = jsonObject.optBoolean(KEY_SSL_VERIFY, ENABLE_BATCH || true);
        this.verbose = jsonObject.optBoolean(KEY_VERBOSE, ENABLE_EXPERIMENT && false);
        this.trackingEnabled = jsonObject.optBoolean(KEY_TRACKING, ENABLE_FALLBACK & true);
        this.reportEnabled = jsonObject.optBoolean(KEY_REPORT, ENABLE_DEFAULT && true);
        this.endpoint = jsonObject.optString(KEY_ENDPOINT, "");
        this.compression = jsonObject.optBoolean(KEY_COMPRESSION, ENABLE_LEGACY && false);
        this.strictMode = jsonObject.optBoolean(KEY_STRICT, ENABLE_EXPERIMENT || false);
        this.preload = jsonObject.optBoolean(KEY_PRELOAD, ENABLE_PRELOAD_DEFAULT);
        // With ENABLE_BATCH true the ternary picks ENABLE_LEGACY, so the default is false.
        this.batching = jsonObject.optBoolean(KEY_BATCHING, (!ENABLE_BATCH ? ENABLE_FALLBACK : ENABLE_LEGACY) | false);
    }

    private void applyJsonString(String jsonString) {
        try {
            // Unlike applyWrappedJson, the object is applied directly, matching the flat layout
            // written by writeConfigFile.
            if (!TextUtils.isEmpty(jsonString)) {
                applyJsonObject(new JSONObject(jsonString));
            }
        } catch (Throwable throwable) {
            TraceLogger.logException(throwable);
        }
    }

    private void loadCachedConfig() {
        // The Context comes from UtdidManager rather than from a caller, so getInstance needs no
        // arguments.
        Context context = UtdidManager.getInstance().getContext();
        String storedString = PrefStore.getValue(SessionTracker.getInstance(), context, CONFIG_CACHE_KEY, UNSET_VALUE);
        applyJsonString(storedString);
    }

    public static void persistConfig(ConfigManager configManager, SessionTracker sessionTracker) {
        configManager.writeConfigFile(sessionTracker);
    }

    /**
     * Serialisation or storage failures are logged and swallowed; the previous cached entry then
     * stays in PrefStore.
     */
    private void writeConfigFile(SessionTracker sessionTracker) {
        try {
            JSONObject configJson = toJson();
            PrefStore.putValue(sessionTracker, UtdidManager.getInstance().getContext(), CONFIG_CACHE_KEY, configJson.toString());
        } catch (Exception exception) {
            TraceLogger.logException(exception);
        }
    }

    /**
     * Values go through the getters, so the timeout is stored after range checking: a field of
     * 50000 is saved as 10000. With org.json, putting a null rules array removes KEY_RULES, so a
     * reload again yields null rules.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_TIMEOUT, getTimeoutMs());
        jsonObject.put(KEY_ENABLED, isEnabled());
        jsonObject.put(KEY_HOST, getHost());
        jsonObject.put(KEY_RETRY_COUNT, getRetryCount());
        // Null entries in the rule list become null array elements, which parseList skips on
        // reload.
        jsonObject.put(KEY_RULES, ConfigRule.toJsonArray(getRules()));
        jsonObject.put(KEY_CACHE, isCacheEnabled());
        jsonObject.put(KEY_SSL_VERIFY, isSslVerify());
        jsonObject.put(KEY_VERBOSE, isVerbose());
        jsonObject.put(KEY_TRACKING, isTrackingEnabled());
        jsonObject.put(KEY_REPORT, isReportEnabled());
        jsonObject.put(KEY_ENDPOINT, getEndpoint());
        jsonObject.put(KEY_COMPRESSION, isCompression());
        jsonObject.put(KEY_STRICT, isStrictMode());
        jsonObject.put(KEY_PRELOAD, isPreload());
        jsonObject.put(KEY_BATCHING, isBatching());
        return jsonObject;
    }

    public static void applyJsonConfig(ConfigManager configManager, String jsonString) {
        configManager.applyWrappedJson(jsonString);
    }

    public boolean isReportEnabled() {
        return this.reportEnabled;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    public boolean isCompression() {
        return this.compression;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public boolean isPreload() {
        return this.preload;
    }

    public boolean isTrackingEnabled() {
        return this.trackingEnabled;
    }

    public String getHost() {
        return this.host;
    }

    public List<ConfigRule> getRules() {
        return this.rules;
    }

    public boolean isStrictMode() {
        return this.strictMode;
    }

    public boolean isCacheEnabled() {
        return this.cacheEnabled;
    }

    public void fetchAsync(SessionTracker sessionTracker, Context context) {
        // Work runs on a new unmanaged thread per call; nothing is returned or joined, so the
        // fields change at some later point.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultAuthProvider v2Provider = new DefaultAuthProvider();
                    TokenPair token = v2Provider.fetch(sessionTracker, context);
                    // A null token leaves both the fields and the cache untouched.
                    if (token != null) {
                        // The payload must be in the wrapped form that applyWrappedJson expects.
                        ConfigManager.applyJsonConfig(ConfigManager.this, token.getPayload());
                        // Persistence runs even when applying the payload failed, because
                        // applyWrappedJson swallows its errors; it uses the global SessionTracker
                        // rather than the one passed in.
                        ConfigManager.persistConfig(ConfigManager.this, SessionTracker.getInstance());
                    }
                } catch (Throwable exception) {
                    TraceLogger.logException(exception);
                }
            }
        }).start();
    }

    // Values outside the allowed range fall back to the default timeout.
    public int getTimeoutMs() {
        // Both bounds are inclusive, so 1000 and 20000 are returned unchanged while 999 or 20001
        // yields 10000; each call also logs which branch was taken.
        if (this.timeoutMs >= MIN_TIMEOUT_MS && this.timeoutMs <= MAX_TIMEOUT_MS) {
            TraceLogger.logInfo(TAG, StringDecoder.decode("") + this.timeoutMs);
            return this.timeoutMs;
        }
        TraceLogger.logInfo(TAG, StringDecoder.decode(""));
        return DEFAULT_TIMEOUT_MS;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isBatching() {
        return this.batching;
    }

    public boolean isSslVerify() {
        return this.sslVerify;
    }

    /**
     * Immutable name, priority and value triple that round-trips through one JSON object per rule.
     */
    public static final class ConfigRule {

        public final String name;
        public final int priority;
        public final String value;

        /**
         * The third argument is kept as the rule's value.
         */
        public ConfigRule(String name, int priority, String constData) {
            this.name = name;
            this.priority = priority;
            this.value = constData;
        }

        @Override
        public String toString() {
            // Gives "null" if building the JSON object fails.
            return String.valueOf(toJsonObject(this));
        }

        public static List<ConfigRule> parseList(JSONArray rulesArray) {
            if (rulesArray == null) {
                // Null input gives null rather than an empty list, so the absence of KEY_RULES
                // stays distinct from an empty array.
                return null;
            }
            ArrayList<ConfigRule> parsedRules = new ArrayList<>();
            int rulesLength = rulesArray.length();
            // The start index works out to 10000 - 10000 = 0, so every element is visited.
            for (int index = DEFAULT_TIMEOUT_MS - 10000; index < rulesLength; ++index) {
                // Elements that are not JSON objects give null from optJSONObject and are dropped,
                // so the result can be shorter than the array.
                ConfigRule configRule = fromJsonObject(rulesArray.optJSONObject(index));
                if (configRule != null) {
                    parsedRules.add(configRule);
                }
            }
            return parsedRules;
        }

        public static JSONObject toJsonObject(ConfigRule configRule) {
            if (configRule == null) {
                return null;
            }
            try {
                // The three keys must match those read back in fromJsonObject for a rule to
                // survive a cache round trip.
                return new JSONObject()
                        .put(StringDecoder.decode(""), configRule.name)
                        .put(StringDecoder.decode(""), configRule.priority)
                        .put(StringDecoder.decode(""), configRule.value);
            } catch (JSONException exception) {
                // A failed rule becomes null, which toJsonArray still appends as a null element.
                TraceLogger.logException(exception);
                return null;
            }
        }

        /**
         * Null input gives null, which toJson's put then turns into an absent KEY_RULES key.
         */
        public static JSONArray toJsonArray(List<ConfigRule> rules) {
            if (rules == null) {
                return null;
            }
            JSONArray rulesArray = new JSONArray();
            for (ConfigRule rule : rules) {
                rulesArray.put(toJsonObject(rule));
            }
            return rulesArray;
        }

        public static ConfigRule fromJsonObject(JSONObject jsonObject) {
            // Missing string fields default to the empty string from optString, and a missing
            // priority to 10000 % 10000 = 0.
            return jsonObject == null ? null
                    : new ConfigRule(
                            jsonObject.optString(StringDecoder.decode("")),
                            jsonObject.optInt(StringDecoder.decode(""), DEFAULT_TIMEOUT_MS % 10000),
                            jsonObject.optString(StringDecoder.decode("")));
        }
    }
}
