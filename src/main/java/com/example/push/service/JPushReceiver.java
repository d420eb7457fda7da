/*
 * Sends an empty tag set to JPush and repeats the request when the service answers with one code.
 * resetTags stores the application context and posts the set to the handler. The handler calls
 * JPushInterface.setTags, and SetTagsCallback receives the result. On response 6002 the callback
 * posts the same tags back to the handler a minute later, so every request and retry follows one
 * path.
 */
package com.example.push.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.service.JPushMessageReceiver;

import app.common.util.StringDecoder;

import java.util.HashSet;
import java.util.Set;

public class JPushReceiver extends JPushMessageReceiver {
    private static final int MSG_SET_TAGS = 1001;
    private Context context;
    /**
     * Built with no looper argument, so it runs on the thread that creates the receiver; the first
     * request and every retry pass through it.
     */
    private final Handler handler = new SetTagsHandler();
    private final TagAliasCallback tagAliasCallback = new SetTagsCallback();

    class SetTagsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1001 is the value of MSG_SET_TAGS, and msg.obj must hold the tag Set. The context
            // check skips the call until resetTags has stored a context.
            if (msg.what == 1001 && JPushReceiver.this.context != null) {
                JPushInterface.setTags(JPushReceiver.this.context, (Set) msg.obj, JPushReceiver.this.tagAliasCallback);
            }
        }
    }

    class SetTagsCallback implements TagAliasCallback {
        @Override
        public void gotResult(int responseCode, String alias, Set<String> tags) {
            String message;
            switch (responseCode) {
                case 0:
                    message = StringDecoder.decode("");
                    break;
                case 6002:
                    message = StringDecoder.decode("");
                    // Retry setting the tags after a minute
                    JPushReceiver.this.handler.sendMessageDelayed(JPushReceiver.this.handler.obtainMessage(1001, tags), 60000L);
                    break;
                default:
                    // Any other code is appended to the log text so it can be told apart.
                    message = StringDecoder.decode("") + responseCode;
                    break;
            }
            Log.d(StringDecoder.decode(""), message);
        }
    }

    private void resetTags(Context context, String id) {
        // Keeps the application context rather than the caller's, because the delayed retries may
        // outlive the caller.
        this.context = context.getApplicationContext();
        if (this.context != null) {
            this.handler.sendMessage(this.handler.obtainMessage(1001, new HashSet()));
        }
        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + id);
    }
}
