/*
 * Tracks pending tag/alias/property requests by sequence number and turns their broadcast results
 * into callbacks or JPushMessage objects. addCallback stores a CallBackParams after first expiring
 * entries older than 20 s. A result arrives through onTagAliasResponse or buildMessage: the entry
 * is looked up and removed, any returned tags, alias or tag-check flag is copied into it, and it
 * is delivered. The broadcast receiver is registered on demand and unregistered only when no
 * request is left pending, so all of these methods share the callbacks map and the registered
 * flag.
 */
package cn.jpush.android.aa;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.jpush.android.util.ReceiverUtils;
import cn.jpush.android.api.CallBackParams;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.service.TagAliasReceiver;

import encrypted.strings.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TagAliasCallbackManager {
    /**
     * Guards only the creation of the singleton.
     */
    private final static Object LOCK = new Object();
    private static volatile TagAliasCallbackManager instance;
    private TagAliasReceiver receiver;
    /**
     * Pending requests keyed by sequence; a concurrent map, so single gets, puts and removes need
     * no further lock.
     */
    private ConcurrentHashMap<Long, CallBackParams> callbacks = new ConcurrentHashMap<>();
    /**
     * Written only inside the synchronized register and unregister methods.
     */
    private AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    private TagAliasCallbackManager() {
    }

    public static TagAliasCallbackManager getInstance() {
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new TagAliasCallbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the first element in the set's iteration order, which for a HashSet is not fixed;
     * returns null for null params or an empty set.
     */
    private String getFirstTag(CallBackParams params) {
        if (params == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            try {
                if (null != params.tags && params.tags.size() > 0) {
                    return (String) params.tags.toArray()[0];
                }
            } catch (Throwable e) {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
        }
        return null;
    }

    /**
     * 处理结果不带回调的广播
     */
    private void handleResult(Context context, int errorCode, long sequence) {

        // TIMEOUT and other codes differ only in what is logged.
        if (errorCode == JPushInterface.ErrorCode.TIMEOUT) {
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
        } else {
            Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        //查找缓存信息
        CallBackParams params = getCallback(sequence);
        // A sequence that is not in the map, because it was already answered or has expired, is
        // only logged. Otherwise the entry is removed before delivery, so a second result for the
        // same sequence is dropped.
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return;
        }
        // 找到缓存，移除缓存
        removeCallback(sequence);
        //处理结果回调
        deliverResult(context, params, errorCode, false);
    }

    /**
     * 处理结果带回调的广播
     */
    private void handleResultWithData(Context context, int errorCode, long sequence,
                   Intent data) {
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sequence);
        //查找缓存信息
        CallBackParams params = getCallback(sequence);
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return;
        }
        // 找到缓存，移除缓存
        getInstance().removeCallback(sequence);
        // Stays false unless this is a tag-check (action 6) result.
        boolean isTagExist = false;
        if (null != data) {
            try {
                // For action 5 the returned tags (protoType 1) or alias (protoType 2) overwrite
                // the values sent with the request before delivery.
                if (params.action == 5) {
                    if (params.protoType == 1) {
                        ArrayList<String> tagsArray = data.getStringArrayListExtra(StringDecoder.decode(""));
                        if (null != tagsArray) {
                            // Copied into a new HashSet that replaces the request's set.
                            params.tags = new HashSet<>(tagsArray);
                            Logger.d(StringDecoder.decode(""),
                                    StringDecoder.decode("") + params.tags);
                        }
                    } else if (params.protoType == 2) {
                        // getStringExtra returns null when the extra is missing, which then clears
                        // the stored alias.
                        params.alias = data.getStringExtra(StringDecoder.decode(""));
                        Logger.d(StringDecoder.decode(""),
                                StringDecoder.decode("") + params.tags);
                    }
                } else if (params.action == 6) {
                    isTagExist = data.getBooleanExtra(StringDecoder.decode(""), false);
                }
            } catch (Throwable e) {
                // A failure while reading extras is logged, and delivery goes ahead with the
                // values as they stood.
                Logger.d(StringDecoder.decode(""),
                        StringDecoder.decode("") + e);
            }
        }
        //找到后进行处理，进行结果回调
        deliverResult(context, params, errorCode, isTagExist);
    }

    /**
     * 进行结果回调
     */
    private void deliverResult(Context context, CallBackParams params, int errorCode, boolean isTagExist) {
        Logger.d(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + params);

        // Only protoType 0 requests reach a TagAliasCallback, which gets the current alias and
        // tags; other types are logged and get no callback here.
        if (params.protoType == 0) {
            TagAliasCallback callBack = params.tagAliasCallBack;
            if (null != callBack) {
                callBack.gotResult(errorCode, params.alias, params.tags);
            }
        } else {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    private void expireTimedOut(Context context) {
        if (null == callbacks || callbacks.isEmpty()) {
            return;
        }
        // Expired sequences are gathered first and handled after the scan, so the removals don't
        // happen during iteration.
        ArrayList<Long> timeoutSequence = new ArrayList<Long>();
        for (Map.Entry<Long, CallBackParams> entry : callbacks.entrySet()) {
            CallBackParams params = entry.getValue();
            // More than 20 000 ms since the params were created, measured with elapsedRealtime.
            if (params.isTimeOut(20 * 1000)) {
                timeoutSequence.add(entry.getKey());
            }
        }
        for (Long sequence : timeoutSequence) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            // Expired requests go through the same path as a real result, so their callbacks still
            // fire, with TIMEOUT.
            handleResult(context, JPushInterface.ErrorCode.TIMEOUT, sequence);
        }
    }

    public CallBackParams getCallback(long sequence) {
        return callbacks.get(sequence);
    }


    public JPushMessage buildMessage(Context context, Intent intent) {
        // With the extras missing, the sequence is -1 and the error code is 0.
        long sequence = intent.getLongExtra(StringDecoder.decode(""), -1);
        int errorCode = intent.getIntExtra(StringDecoder.decode(""), 0);
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sequence);
        //查找缓存信息
        CallBackParams params = getCallback(sequence);
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return null;
        }
        // 找到缓存，移除缓存
        getInstance().removeCallback(sequence);
        boolean isTagExist = false;
        // Returned data is read only when the code is 0, whereas handleResultWithData reads it
        // whenever an intent is given.
        if (errorCode == 0) {
            try {
                if (params.action == 5) {
                    if (params.protoType == 1) {
                        ArrayList<String> tagsArray = intent.getStringArrayListExtra(StringDecoder.decode(""));
                        if (null != tagsArray) {
                            params.tags = new HashSet<>(tagsArray);
                            Logger.d(StringDecoder.decode(""),
                                    StringDecoder.decode("") + params.tags);
                        }
                    } else if (params.protoType == 2) {
                        params.alias = intent.getStringExtra(StringDecoder.decode(""));
                        Logger.d(StringDecoder.decode(""),
                                StringDecoder.decode("") + params.tags);
                    }
                } else if (params.action == 6) {
                    isTagExist = intent.getBooleanExtra(StringDecoder.decode(""), false);
                }
            } catch (Throwable e) {
                Logger.d(StringDecoder.decode(""),
                        StringDecoder.decode("") + e);
            }
        }
        JPushMessage JPushMessage = new JPushMessage();
        JPushMessage.setErrorCode(errorCode);
        // Taken from the stored params, not from the intent.
        JPushMessage.setSequence(params.sequence);

        // protoType selects the payload: 1 gives the tags, or for action 6 the first tag with its
        // check result; 3 gives properties; anything else gives the alias.
        if (params.protoType == 1) {
            // set tags
            if (params.action == 6) {
                JPushMessage.setCheckTag(getFirstTag(params));
                JPushMessage.setTagCheckStateResult(isTagExist);
                JPushMessage.setTagCheckOperator(true);
            } else {
                JPushMessage.setTags(params.tags);
            }
        } else if (params.protoType == 3) {
            try {
                // The properties come from a JSON object string, each key copied with its value,
                // so {"a":1} gives a=1; an empty string or a parse failure falls back to the
                // properties stored with the request.
                String pros = intent.getStringExtra(StringDecoder.decode(""));
                if (!TextUtils.isEmpty(pros)) {
                    final HashMap<String, Object> pas = new HashMap<String, Object>();
                    JSONObject json = new JSONObject(pros);
                    Iterator<String> keys = json.keys();
                    String key;
                    while (keys.hasNext()) {
                        key = keys.next();
                        // Values keep their org.json types, so nested objects stay JSONObject or
                        // JSONArray.
                        pas.put(key, json.get(key));
                    }
                    JPushMessage.setPros(pas);
                } else {
                    JPushMessage.setPros(params.pros);
                }
            } catch (Throwable e) {
                Logger.d(StringDecoder.decode(""),
                        StringDecoder.decode("") + e);
                JPushMessage.setPros(params.pros);
            }
        } else {
            // set alias
            JPushMessage.setAlias(params.alias);
        }
        return JPushMessage;
    }

    synchronized public void registerReceiver(Context context) {
        // Synchronized with unregisterReceiver so the registration and the flag change together; a
        // call while already registered only logs.
        if (!receiverRegistered.get()) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                // The app's package name is required as a category, so only broadcasts carrying it
                // match.
                intentFilter.addCategory(context.getPackageName());
                intentFilter.addAction(StringDecoder.decode(""));
                intentFilter.addAction(StringDecoder.decode(""));

                if (receiver == null) {
                    receiver = new TagAliasReceiver();
                }
                // The required sender permission is built from the package name plus a suffix.
                ReceiverUtils.registerReceiver(context, receiver, intentFilter, context.getPackageName() + StringDecoder.decode(""), null);
                // Set only after registration succeeds, so after a failure the next call tries
                // again.
                receiverRegistered.set(true);
            } catch (Exception e) {
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    public void onTagAliasResponse(Context context, long seq, int code, Intent originData) {
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + seq + StringDecoder.decode("") + getInstance().getCallbacks());

        // The action compared here takes the path without result data; every other action is
        // handled as carrying data in the intent.
        if (StringDecoder.decode("").equals(originData.getAction())) {
            // 处理没有回调结果响应
            handleResult(context, code, seq);
        } else {
            // 处理带回调结果的响应
            handleResultWithData(context, code, seq, originData);
        }
        // Attempted after every response, but it only takes effect once no request is pending.
        unregisterReceiver(context);
    }

    public void addCallback(Context context, Long sequence, CallBackParams params) {
        // Expiring first means old requests get their TIMEOUT callbacks whenever a new one is
        // added.
        expireTimedOut(context);
        // A repeated sequence replaces the earlier params, whose callback is then never called.
        callbacks.put(sequence, params);
    }

    public ConcurrentHashMap<Long, CallBackParams> getCallbacks() {
        // The live map, not a copy.
        return callbacks;
    }

    public void removeCallback(long sequence) {
        callbacks.remove(sequence);
    }

    synchronized public void unregisterReceiver(Context context) {
        // Expiring first lets timed-out requests count as done, so the receiver can go once only
        // those remained.
        expireTimedOut(context);
        // Returns early while the receiver was never registered or any request is still pending.
        if (!receiverRegistered.get() || null == callbacks || !callbacks.isEmpty()) {
            Logger.v(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        try {
            if (null != receiver) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered with this context; either exception is only logged and the flag is
                // still cleared below.
                context.unregisterReceiver(receiver);
                // Cleared so that registerReceiver creates a new receiver next time.
                receiver = null;
            }
        } catch (IllegalArgumentException e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), e);
        } catch (Exception e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
        receiverRegistered.set(false);
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
    }

}
