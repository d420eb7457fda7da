/*
 * Tracks tag, alias and property requests that have been sent but not yet answered, keyed by their
 * sequence number, and decides what happens when a reply arrives. addAction records a request, and
 * handleResult or handleResultWithBody takes the reply and removes the entry. The reply then
 * either causes a resend (a single retry on result 1, or the next round of a paged query) or fills
 * the caller's intent with an error code or the gathered data. Resending goes through
 * dispatchAction, which puts the entry back under the same id, so a request stays tracked while a
 * resend is in flight. rejectIfServerUnavailable is checked before each resend and answers with an
 * error broadcast while the cached unavailable state holds.
 */
package cn.jpush.android.operate;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.helper.Logger;

import strings.encoded.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingActionManager {
    private static final Object LOCK = new Object();
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built manager
     * to other threads.
     */
    private static volatile PendingActionManager instance;

    /**
     * Keyed by request sequence; a concurrent map, so adds, lookups and removals from different
     * threads need no lock of their own.
     */
    private ConcurrentHashMap<Long, PendingAction> pendingActions = new ConcurrentHashMap<>();

    /**
     * Merges a query reply into the pending action, but only when the reply's operation field
     * matches one value. For type 1 the tags are appended to the action's list, so several paged
     * replies add up; for other types the alias string replaces text. Returns the same action, or
     * null when none is given.
     */
    private PendingAction applyJsonParams(JSONObject json, PendingAction pendingAction) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + json + StringDecoder.decode("") + pendingAction);
        if (pendingAction == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }

        // 将查询结果（tag 列表或 alias）合并到 pendingAction 中。
        String op = json.optString(StringDecoder.decode(""));
        if (TextUtils.equals(op, StringDecoder.decode(""))) {
            if (pendingAction.type == 1) {
                try {
                    // A missing or empty array adds nothing; a bad element aborts the loop and is
                    // logged, and tags read so far are dropped because addAll runs only after the
                    // loop.
                    JSONArray tagsJsonArray = json.optJSONArray(StringDecoder.decode(""));
                    if (tagsJsonArray != null && tagsJsonArray.length() != 0) {
                        ArrayList<String> tags = new ArrayList<String>();
                        for (int count = 0; count < tagsJsonArray.length(); count++) {
                            tags.add(tagsJsonArray.getString(count));
                        }
                        if (tags.size() > 0) {
                            pendingAction.list.addAll(tags);
                        }
                    }
                } catch (Throwable e) {
                    Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e);
                }
            } else {
                // optString returns an empty string rather than null for a missing key, so text
                // can be set to an empty string here.
                String alias = json.optString(StringDecoder.decode(""));
                if (alias != null) {
                    pendingAction.text = alias;
                }
            }
        }
        return pendingAction;
    }

    /**
     * Lazy singleton with double-checked locking on LOCK; the second null check stops two threads
     * that both saw null from each making a manager.
     */
    public static PendingActionManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new PendingActionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Retries at most once, and only for result code 1. retries goes from 0 to 1 here and
     * dispatchAction adds one more, so a second code-1 reply for the same action fails the retries
     * == 0 test and is reported. Returns true when the caller should not report yet: either a
     * resend is in flight or an unavailable-server error was already broadcast.
     */
    private boolean tryRetry(Context context, int resultCode, PendingAction pendingAction) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + resultCode + StringDecoder.decode("") + pendingAction);
        boolean needRetry = resultCode == 1 && pendingAction.retries == 0;
        if (needRetry) {
            pendingAction.retries++;

            // retries==0 即以前没有重试，这里只重试一次。
            // 如果此时服务器不可访问，立即返回失败。
            if (rejectIfServerUnavailable(context, pendingAction.type, pendingAction.id)) {
                return true;
            }

            if (dispatchAction(context, pendingAction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only while count is below limit. Both start at -1, so an action whose reply never set
     * them gets false; for example limit 3 and count 1 gives true, while limit 3 and count 3 gives
     * false.
     */
    private boolean canRetry(Context context, PendingAction pendingAction) {
        if (pendingAction == null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
            if (pendingAction.count < pendingAction.limit) {
                return true;
            }
        }
        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        return false;
    }

    /**
     * Builds the request text for the action's type and sends it. Returns true whether it sent or
     * gave up with a too-busy broadcast. It returns false only for an unknown type or a null
     * request, and the caller then falls through to reporting the result.
     */
    private boolean dispatchAction(Context context, PendingAction pendingAction) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
        if (pendingAction == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        String request = null;

        if (pendingAction.type == 1) {
            request = TagAliasAction.buildTagsRequest(context, pendingAction.list, pendingAction.id, pendingAction.category, pendingAction.limit, pendingAction.count);
        } else if (pendingAction.type == 2) {
            request = TagAliasAction.buildAliasRequest(context, pendingAction.text, pendingAction.id, pendingAction.category);
        } else if (pendingAction.type == 3) {
            request = TagAliasAction.buildPropertiesRequest(context, null, pendingAction.id, pendingAction.category);
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }

        if (request != null) {
            // Once more than 200 sends have been counted, the action is dropped and a too-busy
            // error is broadcast instead of sending again.
            if (pendingAction.retries > 200) {
                // 重试次数过多，直接失败。
                pendingActions.remove(pendingAction.id);
                TagAliasAction.sendErrorBroadcast(context, pendingAction.type, JPushInterface.ErrorCode.ERROR_CODE_TOO_BUSY, pendingAction.id);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
                TagAliasAction.sendAliasRequest(context, pendingAction.type, pendingAction.id, request);
                pendingAction.retries++;
                // Puts the action back under its id, since handleResult and handleResultWithBody
                // remove it before calling here; without this the next reply would find no action.
                pendingActions.put(pendingAction.id, pendingAction);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            }
            return true;
        }
        return false;
    }

    /**
     * Turns a server result code into a JPushInterface error code. Type 0 passes the code through
     * unchanged, and codes not listed below (0 among them) are returned as they are; for example 2
     * becomes the too-busy code and 1013 the property not-authorized code.
     */
    public int mapErrorCode(int type, int error) {
        if (type == 0) {
            return error;
        }
        int res = error;
        switch (error) {
            case 7:
            case 8:
                res = JPushInterface.ErrorCode.ERROR_CODE_GET_FAILED;
                break;

            case 100:
                res = JPushInterface.ErrorCode.ERROR_CODE_SERVER_UNAVAILABLE;
                break;

            case 17:
                try {
                    res = JPushInterface.ErrorCode.ERROR_CODE_ALIAS_LIMIT;
                } catch (Throwable e) {
                    res = JPushInterface.ErrorCode.ERROR_CODE_INVALIDREQ;
                }
                break;

            case 1:
            case 2:
                res = JPushInterface.ErrorCode.ERROR_CODE_TOO_BUSY;
                break;

            case 3:
                res = JPushInterface.ErrorCode.ERROR_CODE_BLACKLIST;
                break;

            case 4:
                res = JPushInterface.ErrorCode.ERROR_CODE_INVALIDUSER;
                break;

            case 5:
                res = JPushInterface.ErrorCode.ERROR_CODE_INVALIDREQ;
                break;

            case 6:
                res = JPushInterface.ErrorCode.ERROR_CODE_INTERNEL_SERVER_ERROR;
                break;

            case 9:
                res = JPushInterface.ErrorCode.ERROR_CODE_TOO_MANY_TAGS;
                break;

            case 1013:
                res = JPushInterface.ErrorCode.ERROR_CODE_APPKEY_NOT_AUTH_TO_SET_PROPERTY;
                break;
            case 1014:
                res = JPushInterface.ErrorCode.ERROR_CODE_PROPERTY_ERROR;
                break;
        }
        return res;
    }

    /**
     * Returns the type of the removed action, or 0 when none was stored under that id, so 0 also
     * means nothing was removed.
     */
    public int removeAction(long id) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + id);
        PendingAction pendingAction = pendingActions.remove(id);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
        if (pendingAction != null) {
            return pendingAction.type;
        } else {
            return 0;
        }
    }

    /**
     * @return if return a intent,then this intent will sent to receiver immediate,otherwise not.
     */
    public Intent handleResult(Context context, long sequence, int resultCode, Intent errorIntent) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + sequence + StringDecoder.decode("") + resultCode + StringDecoder.decode("") + errorIntent);
        // The entry is read and then removed right away; a retry puts it back through
        // dispatchAction. A reply whose sequence is unknown returns errorIntent untouched.
        PendingAction pendingAction = pendingActions.get(sequence);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
        //remove cached action
        pendingActions.remove(sequence);

        if (pendingAction == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return errorIntent;
        }
        // A null return tells the caller to hold back the intent because a retry was sent or an
        // error was already broadcast.
        if (tryRetry(context, resultCode, pendingAction)) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        // Result 0 leaves errorIntent as given; any other code is translated by mapErrorCode for
        // the action's type and attached.
        if (resultCode != 0) {
            int errorCode = mapErrorCode(pendingAction.type, resultCode);
            errorIntent.putExtra(StringDecoder.decode(""), errorCode);
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + errorCode);
        }
        return errorIntent;
    }

    /**
     * Works like handleResult, but the reply carries a JSON body. The body holds paging data for
     * category 5, a boolean for category 6, and a time value on code 100. Returns null while
     * another request for this action is in flight or an error was broadcast, otherwise the filled
     * errorIntent; a null body or unknown sequence returns errorIntent unchanged.
     */
    public Intent handleResultWithBody(Context context, long sequence, int resultCode, JSONObject jsonObject, Intent errorIntent) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + sequence + StringDecoder.decode("") + resultCode + StringDecoder.decode("") + errorIntent);
        PendingAction pendingAction = pendingActions.get(sequence);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
        //remove cached action
        pendingActions.remove(sequence);

        if (jsonObject == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return errorIntent;
        }
        if (pendingAction == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return errorIntent;
        }

        if (!tryRetry(context, resultCode, pendingAction)) {
            if (resultCode == 0) {
                // 清空，重新来过。
                pendingAction.retries = 0;
                if (pendingAction.category == 5) {
                    // limit and count come from the body, -1 when missing, which makes canRetry
                    // false so the gathered result is reported now.
                    pendingAction.limit = jsonObject.optInt(StringDecoder.decode(""), -1);
                    pendingAction.count = jsonObject.optInt(StringDecoder.decode(""), -1);
                    applyJsonParams(jsonObject, pendingAction);
                }
                // Another page is requested while count stays below limit; count is advanced
                // before sending, so limit 3 and count 1 from the body sends a request with count
                // 2.
                if (canRetry(context, pendingAction)) {
                    pendingAction.count++;
                    Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction.count + StringDecoder.decode("") + pendingAction.limit);
                    if (rejectIfServerUnavailable(context, pendingAction.type, pendingAction.id)) return null;
                    if (dispatchAction(context, pendingAction)) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        return null;
                    }
                }
                // Reached when no further page was sent; the accumulated tags (type 1) or alias
                // (type 2) go into the intent, and an empty list or null text adds nothing.
                if (pendingAction.category == 5) {
                    if ((pendingAction.type == 1)) {
                        if (pendingAction.list.size() > 0) {
                            errorIntent.putStringArrayListExtra(StringDecoder.decode(""), pendingAction.list);
                        }
                    } else if (pendingAction.type == 2) {
                        if (pendingAction.text != null) {
                            errorIntent.putExtra(StringDecoder.decode(""), pendingAction.text);
                        }
                    }
                } else if (pendingAction.category == 6) {
                    if (pendingAction.type == 1) {
                        // Category 6 only carries a boolean for type 1, false when the body lacks
                        // it; other types just log.
                        boolean checkRet = jsonObject.optBoolean(StringDecoder.decode(""), false);
                        errorIntent.putExtra(StringDecoder.decode(""), checkRet);
                    } else {
                        Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                }
            } else {
                // Code 100 stores a positive time from the body through CacheUtils, which
                // rejectIfServerUnavailable later consults so further resends are rejected at
                // once; a missing or non-positive value stores nothing.
                if (resultCode == 100) {
                    long offEndTime = jsonObject.optLong(StringDecoder.decode(""), -1);
                    Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + offEndTime + StringDecoder.decode(""));
                    if (offEndTime > 0) {
                        CacheUtils.setTagAliasServerUnavailableTime(context, offEndTime);
                    }
                }

                int errorCode = mapErrorCode(pendingAction.type, resultCode);
                errorIntent.putExtra(StringDecoder.decode(""), errorCode);
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + errorCode);
            }

        } else {
            // 等待重试结果。
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }

        return errorIntent;
    }

    /**
     * Records a sent request under its sequence, with action stored as the category. A repeated
     * sequence replaces the earlier entry.
     */
    public void addAction(int type, int action, long sequence, ArrayList<String> list, String text, Map<String, Object> propAndAlias) {
        PendingAction pendingAction = new PendingAction(type, action, sequence, list, propAndAlias, text);
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + pendingAction);
        pendingActions.put(sequence, pendingAction);
    }

    /**
     * True when the map is empty or holds no action of the given type; the scan stops at the first
     * match.
     */
    public boolean noPendingOfType(int type) {
        if (pendingActions != null && !pendingActions.isEmpty()) {
            for (Map.Entry<Long, PendingAction> entry : pendingActions.entrySet()) {
                PendingAction pa = entry.getValue();
                if (pa != null && pa.type == type) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only types 1, 2 and 3 are checked. When the cache reports the server unavailable, an error
     * broadcast is sent for this sequence, and true tells the caller not to send; the action is
     * not removed here.
     */
    public boolean rejectIfServerUnavailable(Context context, int type, long sequence) {
        if ((type == 1 || type == 2 || type == 3)
                && CacheUtils.isTagAliasServerUnavailable(context)) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            TagAliasAction.sendErrorBroadcast(context, type, JPushInterface.ErrorCode.ERROR_CODE_SERVER_UNAVAILABLE, sequence);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inner class, not static, so each instance is tied to a manager. Which payload field is used
     * depends on type: list for 1, text for 2, map for 3. The constructor makes sure list and map
     * are non-null for their types.
     */
    public class PendingAction {
        public ArrayList<String> list;
        public Map<String, Object> map;
        public String text;

        /**
         * Counts sends made through tryRetry and dispatchAction; it is compared with 0 for the
         * single retry and with 200 for the cap.
         */
        public int retries = 0;

        /**
         * Paging bounds filled from a category 5 reply; -1 means not known and stops further
         * pages.
         */
        public int limit = -1;
        public int count = -1;
        public int active = 0;

        public int type;
        public int category;
        public long id;

        public PendingAction(int type, int category, long id, ArrayList<String> list, Map<String, Object> map, String text) {
            this.type = type;
            this.category = category;
            this.id = id;
            this.list = list;
            if (this.type == 1 && list == null) {
                this.list = new ArrayList<String>();
            }
            this.map = map;
            if (this.type == 3 && map == null) {
                this.map = new HashMap<String, Object>();
            }
            this.text = text;
            this.active = 1;
        }

        @Override
        public String toString() {
            return StringDecoder.decode("") + type + StringDecoder.decode("") + category + StringDecoder.decode("") + id + StringDecoder.decode("") + list + StringDecoder.decode("") + map + StringDecoder.decode("") + text + '\'' + StringDecoder.decode("") + limit + StringDecoder.decode("") + count + StringDecoder.decode("") + retries + '}';
        }
    }
}
