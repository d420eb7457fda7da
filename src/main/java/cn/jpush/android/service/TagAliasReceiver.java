/*
 * Reads a sequence number and a code from the intent and gives them, with the intent, to
 * JPushAction. When no action loads, they go to TagAliasCallbackManager instead.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.aa.TagAliasCallbackManager;
import cn.jpush.android.local.JPushAction;

import encrypted.strings.decoder.StringDecoder;

/** Registered while tag/alias calls wait: hands each result on to the push action. */
public class TagAliasReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the extra is absent.
        long sequence = intent.getLongExtra(StringDecoder.decode(""), -1);
        // 0 when the extra is absent.
        int code = intent.getIntExtra(StringDecoder.decode(""), 0);
        JPushAction action = JPushAction.get();
        if (action != null) {
            action.onTagAliasResponse(context, sequence, code, intent);
        } else {
            TagAliasCallbackManager.getInstance().onTagAliasResponse(context.getApplicationContext(), sequence, code, intent);
        }
    }
}
