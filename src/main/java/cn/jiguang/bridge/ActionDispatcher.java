/*
 * Routes a named action and its Bundle of arguments to CommandFacade, ServiceController or
 * PrefsStore, and returns whatever that target produces. ProcessBroadcastHelper is registered on
 * every call. Actions run directly only in the main process; in any other process they are passed
 * to ProcessBroadcastHelper.sendLocal and the caller gets null. The action string is tested
 * against decoded keys in order, so the first matching branch wins. Any Throwable raised along the
 * way is logged and becomes a null result.
 */
package cn.jiguang.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.log3.Logger2;
import cn.jiguang.common.PrefsStore;

import text.codec.decoder.StringDecoder;

import org.json.JSONObject;

public class ActionDispatcher {
    /**
     * Returns a Bundle, String, Boolean or null depending on the branch; actions that only trigger
     * work, and unknown actions, fall through to null.
     */
    public static Object dispatchAction(Context context, String str, Bundle bundle) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + str + StringDecoder.decode("") + bundle);
        try {
            ProcessBroadcastHelper.register(context);
            if (ProcessBroadcastHelper.isMainProcess(context)) {
                // A null bundle is replaced so the getters below read defaults instead of failing:
                // getString then yields null, and the JSON parsing further down turns that into an
                // empty object.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // Runs before any action branch, with a flag that is true only when the action
                // equals the key tested by the first branch.
                ServiceController.onStart(context, StringDecoder.decode("").equals(str));
                if (StringDecoder.decode("").equals(str)) {
                    CommandFacade.resetSession(context);
                } else if (StringDecoder.decode("").equals(str)) {
                    String string = bundle.getString(StringDecoder.decode(""));
                    JSONObject object;
                    try {
                        // A missing or malformed string makes the constructor throw, and the catch
                        // swaps in an empty JSONObject so the build still runs.
                        object = new JSONObject(string);
                    } catch (Throwable e) {
                        object = new JSONObject();
                    }
                    return CommandFacade.buildBundle(context, object);
                } else if (StringDecoder.decode("").equals(str)) {
                    String string2 = bundle.getString(StringDecoder.decode(""));
                    JSONObject object;
                    try {
                        object = new JSONObject(string2);
                    } catch (Throwable e) {
                        object = new JSONObject();
                    }
                    return CommandFacade.buildResponse(context, object);
                } else if (StringDecoder.decode("").equals(str)) {
                    // When the int extra is absent, the request is built with -1 and an empty JSON
                    // object.
                    return CommandFacade.buildRequest(context, bundle.getInt(StringDecoder.decode(""), -1), new JSONObject());
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.handleIntent(context, (Intent) bundle.getParcelable(StringDecoder.decode("")));
                } else if (StringDecoder.decode("").equals(str)) {
                    bundle.getBoolean(StringDecoder.decode(""));
                } else if (StringDecoder.decode("").equals(str)) {
                    CommandFacade.logEvent(context, bundle.getLong(StringDecoder.decode("")), bundle.getString(StringDecoder.decode("")));
                } else if (StringDecoder.decode("").equals(str)) {
                    CommandFacade.updateSession(context, bundle.getLong(StringDecoder.decode("")), bundle.getString(StringDecoder.decode("")));
                } else if (StringDecoder.decode("").equals(str)) {
                    String string3 = bundle.getString(StringDecoder.decode(""));
                    String string4 = bundle.getString(StringDecoder.decode(""));
                    // This parse has no local catch, so bad JSON in string4 goes to the outer
                    // catch and the call returns null.
                    return CommandFacade.buildRequestByName(context, string3, new JSONObject(string4));
                } else if (StringDecoder.decode("").equals(str)) {
                    return CommandFacade.queryValue(context, bundle.getString(StringDecoder.decode("")));
                } else if (StringDecoder.decode("").equals(str)) {
                    CommandFacade.clearSession(context);
                    ServiceController.disable(context);
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.refresh(context);
                    ServiceController.notifyStart(context);
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.enableSdk(context);
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.reset(context);
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.handleEvent(context, bundle);
                } else if (StringDecoder.decode("").equals(str)) {
                    ServiceController.handleSetting(context, bundle);
                } else if (StringDecoder.decode("").equals(str)) {
                    return PrefsStore.getUserId(context);
                } else {
                    if (StringDecoder.decode("").equals(str)) {
                        return ServiceController.handleMessage(context, bundle);
                    }
                    if (StringDecoder.decode("").equals(str)) {
                        return ServiceController.handleCommand(context, bundle);
                    }
                    if (StringDecoder.decode("").equals(str)) {
                        return ServiceController.dispatchBundle(context, bundle, true);
                    }
                    if (StringDecoder.decode("").equals(str)) {
                        return ServiceController.checkReady(context, bundle);
                    }
                    if (StringDecoder.decode("").equals(str)) {
                        // Evaluates to the current value of enabled: if enabled is true, !true is
                        // false and false ^ true is true; if it is false, true ^ true is false.
                        return Boolean.valueOf((!ServiceController.enabled) ^ true);
                    }
                }
                return null;
            }
            // Outside the main process the action is forwarded.
            ProcessBroadcastHelper.sendLocal(context, str, bundle);
            // The forwarded action's result is not returned here, so callers outside the main
            // process get null.
            return null;
        } catch (Throwable e) {
            // Logs the action name with the exception; a failure in any branch, in parsing or in
            // forwarding ends in null.
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + str, e);
            return null;
        }
    }
}
