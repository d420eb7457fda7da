/*
 * Holds the SDK's connection settings and identifiers as static state, read through getters that
 * prefer test-environment overrides. The port getters return a test map only when JCoreManager
 * reports a test environment and that map is non-empty; otherwise they return the default or
 * built-in map filled by the static initializer. The ID getters first check for a non-empty test
 * override. For the first two IDs they then check a value persisted through PreferenceStore, and
 * finally fall back to a decoded string. handleConfigJson writes those persisted values, so its
 * results show up in later getPrimaryId and getSecondaryId calls.
 */
package cn.jiguang.config5;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;

import strings.runtime.decoder.StringDecoder;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SdkConfig {
    public static String primaryId;
    public static int platformCode;
    public static String channelCode;
    public static int deviceTag;
    /**
     * Each key maps to the connection port, and insertion order is kept, so callers that iterate
     * see entries in the order the static block added them.
     */
    private static final LinkedHashMap<String, Integer> defaultPorts = new LinkedHashMap<>();
    /**
     * Filled in the static block from Base64-decoded keys. All four decodes run before any put, so
     * a failure in any of them leaves this map empty.
     */
    private static final LinkedHashMap<String, Integer> builtInPorts;
    private static final LinkedHashMap<String, Integer> testPorts;
    private static final LinkedHashMap<String, Integer> testBuiltInPorts;
    /**
     * The test overrides start as empty strings, which TextUtils.isEmpty treats as unset, so the
     * getters fall through to the stored or fallback values.
     */
    private static String testPrimaryId;
    private static String testSecondaryId;
    private static String testTertiaryId;
    private static String testQuaternaryId;

    public static LinkedHashMap<String, Integer> getDefaultPorts() {
        if (JCoreManager.isTestEnv()) {
            LinkedHashMap<String, Integer> linkedHashMap = testPorts;
            if (!linkedHashMap.isEmpty()) {
                return linkedHashMap;
            }
        }
        return defaultPorts;
    }

    public static LinkedHashMap<String, Integer> getBuiltInPorts() {
        if (JCoreManager.isTestEnv()) {
            LinkedHashMap<String, Integer> linkedHashMap = testBuiltInPorts;
            if (!linkedHashMap.isEmpty()) {
                return linkedHashMap;
            }
        }
        return builtInPorts;
    }

    /**
     * An empty stored value also counts as missing, so a blank entry in preferences still yields
     * the decoded fallback.
     */
    public static String getPrimaryId(Context context) {
        if (JCoreManager.isTestEnv() && !TextUtils.isEmpty(testPrimaryId)) {
            return testPrimaryId;
        }
        String stored = PreferenceStore.loadValue(context, ConfigItem.primaryIdItem());
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        return StringDecoder.decode("");
    }

    public static String getSecondaryId(Context context) {
        if (JCoreManager.isTestEnv() && !TextUtils.isEmpty(testSecondaryId)) {
            return testSecondaryId;
        }
        String stored = PreferenceStore.loadValue(context, ConfigItem.secondaryIdItem());
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        return StringDecoder.decode("");
    }

    /**
     * Unlike the first two IDs, no persisted value is consulted here; without a test override the
     * result comes straight from the decoder.
     */
    public static String getTertiaryId() {
        boolean isTest = JCoreManager.isTestEnv();
        if (isTest && !TextUtils.isEmpty(testTertiaryId)) {
            return testTertiaryId;
        }
        return StringDecoder.decode("");
    }

    /**
     * Returns the literal empty string whenever there is no non-empty test override.
     */
    public static String getQuaternaryId() {
        boolean isTest = JCoreManager.isTestEnv();
        if (isTest && !TextUtils.isEmpty(testQuaternaryId)) {
            return testQuaternaryId;
        }
        return "";
    }

    /**
     * Persists up to two identifiers, each in its own PreferenceStore.putAll call, so one can be
     * saved while the other is absent. Null or empty input only logs a warning.
     */
    public static void handleConfigJson(Context context, String configJson) {
        if (TextUtils.isEmpty(configJson)) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + configJson);
        // Any failure is swallowed. Parsing happens before either write, so malformed JSON stores
        // nothing, while an error in the second putAll leaves the first write in place.
        try {
            JSONObject json = new JSONObject(configJson);
            // optString yields an empty string for a missing key, so an absent field leaves the
            // stored value untouched rather than clearing it.
            String secondaryValue = json.optString(StringDecoder.decode(""));
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + secondaryValue);
            if (!TextUtils.isEmpty(secondaryValue)) {
                PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.secondaryIdItem().setValue(secondaryValue)});
            }
            String primaryValue = json.optString(StringDecoder.decode(""));
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + primaryValue);
            if (!TextUtils.isEmpty(primaryValue)) {
                PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.primaryIdItem().setValue(primaryValue)});
            }
        } catch (Throwable t) {
        }
    }

    static {
        // One boxed port value is shared by every entry in both maps. LinkedHashMap.put replaces
        // the value for an existing key, so equal keys would collapse into a single entry.
        Integer port = 0x4A38;
        defaultPorts.put(StringDecoder.decode(""), port);
        defaultPorts.put(StringDecoder.decode(""), port);
        defaultPorts.put(StringDecoder.decode(""), port);
        builtInPorts = new LinkedHashMap<>();
        try {
            // Flag 2 is Base64.NO_WRAP; new String decodes the bytes with the platform default
            // charset.
            String first = new String(Base64.decode(StringDecoder.decode(""), 2));
            String second = new String(Base64.decode(StringDecoder.decode(""), 2));
            String third = new String(Base64.decode(StringDecoder.decode(""), 2));
            String fourth = new String(Base64.decode(StringDecoder.decode(""), 2));
            builtInPorts.put(first, port);
            builtInPorts.put(second, port);
            builtInPorts.put(third, port);
            builtInPorts.put(fourth, port);
        } catch (Throwable t) {
        }
        // The test maps start empty, so getDefaultPorts and getBuiltInPorts return the production
        // maps until entries are added.
        testPorts = new LinkedHashMap<>();
        testBuiltInPorts = new LinkedHashMap<>();
        testPrimaryId = "";
        testSecondaryId = "";
        testTertiaryId = "";
        testQuaternaryId = "";
    }
}
