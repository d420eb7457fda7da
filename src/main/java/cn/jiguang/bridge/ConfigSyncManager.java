/*
 * Sends user and app data to a server through ReportBuilder and turns each JSON response into a
 * result Bundle holding an error code and a message. It also keeps a local tag map and tag set in
 * step with what the server returns. Public entry points first read the stored user id; when it is
 * empty, checkNotEmpty returns an error bundle and schedules a forced refresh. Refresh work runs
 * from refresh through IdProvider.runAsync into doRefresh, which writes to LocalDataCache,
 * FileCache and PrefsStore. The static updating flag is shared: once doRefresh records code 0 or
 * 4001, it blocks further refreshes until refreshConfig clears it. The synchronized methods share
 * the class lock.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import stringguard.runtime.decoder.StringDecoder;

import cn.jiguang.log3.Logger2;
import cn.jiguang.common.FileCache;
import cn.jiguang.common.PrefsStore;
import cn.jiguang.common.ReportBuilder;
import cn.jiguang.model2.ReportItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-based config synchronization and reporting.
 */
public class ConfigSyncManager {
    /**
     * Set true only by doRefresh after code 0 or 4001 and cleared only by refreshConfig; while it
     * is true, refresh and doRefresh return at once.
     */
    private static boolean updating = false;

    /**
     * The code is -1 for a missing user id or an unparseable response, and otherwise the server's
     * code. On code 0 the message slot gets the whole response text; otherwise it gets the
     * server's message field or a default.
     */
    public static Bundle queryInfo(Context context, int reportType, JSONObject payload) {
        String userId = PrefsStore.getUserId(context);
        Bundle bundle = checkNotEmpty(context, userId);
        if (bundle != null) return bundle;
        bundle = new Bundle();
        String result = ReportBuilder.reportByType(context, reportType, userId);
        try {
            // A parse failure or a missing code field falls into the catch block, which reports -1
            // with the exception message, and that message may be null.
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt(StringDecoder.decode(""));
            bundle.putInt(StringDecoder.decode(""), errorCode);
            if (errorCode == 0) {
                // On success the raw response is returned
                bundle.putString(StringDecoder.decode(""), result);
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + json);
                bundle.putString(StringDecoder.decode(""), json.optString(StringDecoder.decode(""), StringDecoder.decode("")));
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + result + StringDecoder.decode(""), t);
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), t.getMessage());
        }
        return bundle;
	}
 /**
  * Takes the class lock, which syncConfig already holds when it calls here; Java monitors are
  * reentrant. Unlike doRefresh, it reads the body fields with getString, so a missing field throws
  * and the whole result becomes -1.
  */
 private static synchronized Bundle applyConfig(Context context, String userId, String appId, JSONObject body) {
        Bundle bundle = new Bundle();
        try {
            String result = ReportBuilder.reportWithPayload(context, userId, appId, body);
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt(StringDecoder.decode(""));
            bundle.putInt(StringDecoder.decode(""), errorCode);
            if (errorCode == 0) {
                JSONObject body2 = json.getJSONObject(StringDecoder.decode(""));
                String newUserId = body2.getString(StringDecoder.decode(""));
                String version = body2.getString(StringDecoder.decode(""));
                int flag = body2.optInt(StringDecoder.decode(""), 0);
                // A non-empty new id is stored together with its version. Local state is reset
                // only when the new id differs from the id this call was made with.
                if (!TextUtils.isEmpty(newUserId) && !StringDecoder.decode("").equals(newUserId)) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + newUserId);
                    PrefsStore.setStringValue(context, newUserId);
                    PrefsStore.setSecondaryValue(context, version);
                    // Example: stored id u1 and server id u2. Both timestamps become 0, both cache
                    // files get an empty array, and refreshConfig clears updating and queues a
                    // forced full refresh.
                    if (!newUserId.equals(userId)) {
                        PrefsStore.setTimestamp(context, 0L);
                        PrefsStore.setLongValue(context, 0L);
                        saveInfo(context, new JSONArray().toString());
                        saveConfig(context, new JSONArray().toString());
                        refreshConfig(context);
                    }
                }
                // Flag 1 asks ServiceController to start. Any other value, including a missing one
                // (which defaults to 0), does nothing.
                if (1 == flag) {
                    ServiceController.notifyStart(context);
                }
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + result);
                bundle.putString(StringDecoder.decode(""), json.optString(StringDecoder.decode(""), StringDecoder.decode("")));
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode(""), t);
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), t.getMessage());
        }
        return bundle;
    }

  /**
   * On code 0 the response must contain the object read below, or getJSONObject throws and the
   * result becomes -1. The success message is a fixed string, not the response text.
   */
  public static Bundle reportInfo(Context context, String key, JSONObject extra) {
        String userId = PrefsStore.getUserId(context);
        Bundle bundle = checkNotEmpty(context, userId);
        if (bundle != null) return bundle;
        bundle = new Bundle();
        String result = ReportBuilder.reportWithExtras(context, userId, key, extra);
        try {
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt(StringDecoder.decode(""));
            bundle.putInt(StringDecoder.decode(""), errorCode);
            if (errorCode == 0) {
                json.getJSONObject(StringDecoder.decode(""));
                bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + json);
                bundle.putString(StringDecoder.decode(""), json.optString(StringDecoder.decode(""), StringDecoder.decode("")));
            }
            // Runs after both success and a server error code, but not after a parse exception, so
            // a refresh is forced whenever the server answered with a code.
            refreshConfig(context);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + result + StringDecoder.decode(""), t);
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), t.getMessage());
        }
        return bundle;
    }
 /**
  * Checks run in this order, and the first failure returns a -1 bundle: empty app id; empty user
  * id, which also schedules a forced refresh; a body with no keys; then a body whose two tag
  * fields are both missing or blank.
  */
 public static synchronized Bundle syncConfig(Context context, JSONObject body) {
        String userId = PrefsStore.getUserId(context);
        String appId = IdProvider.getAppId(context);
        Bundle bundle;
        if (TextUtils.isEmpty(appId)) {
            String reason = StringDecoder.decode("");
            Logger2.warn(StringDecoder.decode(""), reason);
            bundle = new Bundle();
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), reason);
            return bundle;
        }
        bundle = checkNotEmpty(context, userId);
        if (bundle != null) return bundle;
        if (body.length() == 0) {
            String reason = StringDecoder.decode("");
            Logger2.warn(StringDecoder.decode(""), reason);
            bundle = new Bundle();
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), reason);
            return bundle;
        }
        String tag1 = StringDecoder.decode("");
        String tag2 = StringDecoder.decode("");
        // optString with default "" turns a missing field into an empty one, and trim makes
        // whitespace count as empty. A body whose tag1 value is two spaces and which has no tag2
        // is rejected; one with tag1 set to "a" passes.
        if (TextUtils.isEmpty(body.optString(tag1, "").trim()) && TextUtils.isEmpty(body.optString(tag2, "").trim())) {
            String reason = StringDecoder.decode("");
            Logger2.warn(StringDecoder.decode(""), reason);
            bundle = new Bundle();
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), reason);
            return bundle;
        }
        return applyConfig(context, userId, appId, body);
    }

    /**
     * Clearing updating first lets the forced refresh go through after an earlier success. The
     * null app id makes refresh look it up itself.
     */
    public static void refreshConfig(Context context) {
        updating = false;
        refresh(context, 0L, null, true);
    }

    public static void refresh(Context context, long delayMs, String appId, boolean force) {
        // The queued task captures the application context, not the caller's Context.
        final Context ctx = context.getApplicationContext();
        // These are cheap pre-checks before the work is queued. doRefresh repeats the updating and
        // interval checks under the class lock, because state can change before the task runs.
        if (updating) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        if (!force) {
            long last = PrefsStore.getLastSync(ctx);
            long interval = PrefsStore.getNextSync(ctx);
            // Skips when fewer than interval ms have passed since the last sync. For example, last
            // = 1000, interval = 60000 and now = 30000 give 29000 < 60000, so nothing is queued.
            if (System.currentTimeMillis() - last < interval) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        }
        // Only a null argument is resolved and checked here; an id supplied by the caller is used
        // as given.
        if (appId == null) {
            appId = IdProvider.getAppId(ctx);
            if (TextUtils.isEmpty(appId)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        }
        final boolean finalForce = force;
        final String finalAppId = appId;
        IdProvider.runAsync(new Runnable() {
            @Override
            public void run() {
                refreshNow(ctx, finalAppId, finalForce);
            }
        });
    }

    /**
     * Each write of the entries file also sets the value behind PrefsStore.setSessionKey to null.
     */
    public static void saveConfig(Context context, String json) {
        FileCache.saveEntriesJson(context, json);
        PrefsStore.setSessionKey(context, null);
    }

    public static void refreshNow(Context context, String appId, boolean force) {
        doRefresh(context, appId, force);
    }

   /**
    * The in-memory cache is updated before it is serialized, so the file holds exactly the map
    * just set. The timestamp is stored last with setLongValue, and doRefresh reads it back as
    * tagTime.
    */
   private static void saveTagMap(Context context, Map<String, ReportItem> tagMap, long timestamp) {
        LocalDataCache.getInstance(context).setEntries(tagMap);
        saveConfig(context, LocalDataCache.getInstance(context).entriesToJson().toString());
        PrefsStore.setLongValue(context, timestamp);
    }

    /**
     * Same steps for the tag set, except that the timestamp is stored before the file is written.
     */
    private static void saveAliasSet(Context context, Set<String> tags, long timestamp) {
        LocalDataCache.getInstance(context).setTags(tags);
        PrefsStore.setTimestamp(context, timestamp);
        saveInfo(context, LocalDataCache.getInstance(context).tagsToJson().toString());
    }

    /**
     * On success the bundle holds only the code. A non-zero code adds the server's message, and a
     * parse failure gives -1 with the exception message.
     */
    private static synchronized Bundle requestInfo(Context context, String userId, JSONObject payload) {
        Bundle bundle = new Bundle();
        String result = ReportBuilder.reportArray(context, userId, payload);
        try {
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt(StringDecoder.decode(""));
            bundle.putInt(StringDecoder.decode(""), errorCode);
            if (errorCode != 0) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + json);
                bundle.putString(StringDecoder.decode(""), json.optString(StringDecoder.decode(""), StringDecoder.decode("")));
            }
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + result + StringDecoder.decode(""), t);
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), t.getMessage());
        }
        return bundle;
    }
 /**
  * Holds the class lock while it checks the user id and runs requestInfo, so it cannot overlap
  * syncConfig or doRefresh.
  */
 public static synchronized Bundle updateConfig(Context context, JSONObject body) {
        String userId = PrefsStore.getUserId(context);
        Bundle bundle = checkNotEmpty(context, userId);
        if (bundle != null) return bundle;
        return requestInfo(context, userId, body);
    }

  /**
   * Follows the same steps as reportInfo, using ReportBuilder.reportEvent. The declared return
   * type is Object, but every path returns a Bundle.
   */
  public static Object reportState(Context context, String json) {
        String userId = PrefsStore.getUserId(context);
        Bundle bundle = checkNotEmpty(context, userId);
        if (bundle != null) return bundle;
        bundle = new Bundle();
        String result = ReportBuilder.reportEvent(context, userId, json);
        try {
            JSONObject resp = new JSONObject(result);
            int errorCode = resp.getInt(StringDecoder.decode(""));
            bundle.putInt(StringDecoder.decode(""), errorCode);
            if (errorCode == 0) {
                resp.getJSONObject(StringDecoder.decode(""));
                bundle.putString(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + resp);
                bundle.putString(StringDecoder.decode(""), resp.optString(StringDecoder.decode(""), StringDecoder.decode("")));
            }
            refreshConfig(context);
        } catch (Throwable t) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + result + StringDecoder.decode(""), t);
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), t.getMessage());
        }
        return bundle;
    }

    /**
     * A forced call skips only the interval check; it still returns when updating is true.
     */
    private static synchronized void doRefresh(Context context, String appId, boolean force) {
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + updating);
            if (updating) return;
            if (!force) {
                long last = PrefsStore.getLastSync(context);
                long interval = PrefsStore.getNextSync(context);
                if (System.currentTimeMillis() - last < interval) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    return;
                }
            }
            long tagTime = PrefsStore.getLongValue(context);
            long aliasTime = PrefsStore.getLastUpdate(context);
            String result = ReportBuilder.buildStatsReport(context, PrefsStore.getUserId(context), appId, tagTime, aliasTime);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + result);
            JSONObject json = new JSONObject(result);
            int errorCode = json.getInt(StringDecoder.decode(""));
            // Server time (0 when absent) and the local send time are stored before the code is
            // examined, so they are updated even for error responses.
            long serverTime = json.optLong(StringDecoder.decode(""), 0);
            PrefsStore.setUserTime(context, serverTime);
            PrefsStore.setSessionTime(context, System.currentTimeMillis());
            if (errorCode == 0) {
                JSONObject body = json.getJSONObject(StringDecoder.decode(""));
                String newUserId = body.optString(StringDecoder.decode(""));
                String version = body.optString(StringDecoder.decode(""));
                int flag = body.optInt(StringDecoder.decode(""), 0);
                // Tags and aliases are applied before the user id update, and each is skipped when
                // its object is missing from the body.
                applyTags(context, body);
                applyAliases(context, body);
                if (!TextUtils.isEmpty(newUserId) && !StringDecoder.decode("").equals(newUserId)) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + newUserId);
                    PrefsStore.setStringValue(context, newUserId);
                    PrefsStore.setSecondaryValue(context, version);
                }
                if (1 == flag) {
                    ServiceController.notifyStart(context);
                }
                // From here on, refresh calls do nothing until refreshConfig runs.
                updating = true;
                PrefsStore.setFlag(context, false);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            } else if (4001 == errorCode) {
                // Code 4001: mark as done and clear all cached data
                updating = true;
                // Empties the tag set and map, sets the stored tag-map timestamp to 0, and sets
                // the extra and state JSON to null.
                PrefsStore.setFlag(context, true);
                saveAliasSet(context, new HashSet<String>(), 0);
                saveTagMap(context, new HashMap<String, ReportItem>(), 0);
                FileCache.saveExtraJson(context, null);
                FileCache.saveStateJson(context, null);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                // Any other code only logs. updating stays false, so a later refresh tries again.
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + result);
            }
        } catch (Throwable t) {
            // Exceptions, including JSON errors, are logged and swallowed, and updating keeps its
            // value.
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
    }

    /**
     * Each write of the tags file also sets the value behind PrefsStore.setRegId to null.
     */
    private static void saveInfo(Context context, String json) {
        FileCache.saveTagsJson(context, json);
        PrefsStore.setRegId(context, null);
    }

    /**
     * A missing object leaves the cache alone, but an object without the array replaces the map
     * with an empty one. The timestamp comes from the outer body: a body holding 500 there and an
     * object without the array stores an empty map with 500.
     */
    private static void applyTags(Context context, JSONObject json) {
        JSONObject tagsObj = json.optJSONObject(StringDecoder.decode(""));
        if (tagsObj == null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        JSONArray tagArray = tagsObj.optJSONArray(StringDecoder.decode(""));
        if (tagArray == null) tagArray = new JSONArray();
        Map<String, ReportItem> entries = LocalDataCache.parseEntries(tagArray);
        long timestamp = json.optLong(StringDecoder.decode(""), 0);
        saveTagMap(context, entries, timestamp);
    }

   /**
    * Returns null for a non-empty id, so callers can simply return a non-null result. Otherwise it
    * returns a -1 bundle and queues a forced refresh, which still does nothing while updating is
    * true.
    */
   private static Bundle checkNotEmpty(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            String error = StringDecoder.decode("");
            Logger2.warn(StringDecoder.decode(""), error);
            Bundle bundle = new Bundle();
            bundle.putInt(StringDecoder.decode(""), -1);
            bundle.putString(StringDecoder.decode(""), error);
            refresh(context, 0L, null, true);
            return bundle;
        }
        return null;
    }

    /**
     * Same rules as applyTags, but the parsed strings become the tag set through saveAliasSet.
     */
    private static void applyAliases(Context context, JSONObject json) {
        JSONObject aliasObj = json.optJSONObject(StringDecoder.decode(""));
        if (aliasObj == null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        JSONArray aliasArray = aliasObj.optJSONArray(StringDecoder.decode(""));
        if (aliasArray == null) aliasArray = new JSONArray();
        Set<String> tags = LocalDataCache.parseTags(aliasArray);
        long timestamp = json.optLong(StringDecoder.decode(""), 0);
        saveAliasSet(context, tags, timestamp);
    }
}
