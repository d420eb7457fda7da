/*
 * Handles two push broadcast actions. On the first it takes a string from the extras as an alias,
 * tags the device with the app version through JPushInterface.setTags and dispatches a success
 * command carrying that alias. On the second it starts the main activity. Tag requests go through
 * a Handler, so a request that returns code 6002 can be posted again after a delay with the same
 * tags.
 */
package com.prinenia.hall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.prinenia.hall.bean.CommandBuilder;

import app.bridge.command.web.PushRegisterCommand;
import app.core.AppBootstrap;
import app.core.StringFogHelper;
import app.bridge.core.dispatch.CommandDispatcher;

import java.util.HashSet;
import java.util.Set;

public class JPushReceiver extends BroadcastReceiver {

  private static final int MSG_SET_TAGS = 1001;

  /**
   * This callback refers to handler, declared below, only when a result arrives. By then
   * construction has finished and the field is set.
   */
  private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {
    @Override
    public void gotResult(int code, String alias, Set<String> tags) {
      String logs;
      switch (code) {
        case 0:
          logs = StringFogHelper.decrypt("");
          break;
        // Only code 6002 leads to another attempt, and it repeats on every further 6002, since
        // each attempt reports back to this same callback.
        case 6002:
          logs = StringFogHelper.decrypt("");
          // Retry setting the tags after one minute
          handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_TAGS, tags), 60 * 1000);
          break;
        default:
          logs = StringFogHelper.decrypt("") + code;
      }
      Log.d(StringFogHelper.decrypt(""), logs);
    }
  };

  /**
   * The no-argument Handler binds to the looper of the thread that creates the receiver, so
   * setTags runs on that thread.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_SET_TAGS:
          // The Context is looked up in the app registry when the message is handled, not taken
          // from the broadcast.
          Context context = (Context) AppBootstrap.getRegistry().get(StringFogHelper.decrypt(""));
          JPushInterface.setTags(context, (Set<String>) msg.obj, tagAliasCallback);
          break;
      }
    }
  };

  private void setAlias(String alias) {
    Context context = (Context) AppBootstrap.getRegistry().get(StringFogHelper.decrypt(""));

    // Without a registered Context nothing is tagged or dispatched; only the log line below runs.
    if (context != null) {
      Set<String> tags = new HashSet<>();
      tags.add(AppBootstrap.appVersion);
      handler.sendMessage(handler.obtainMessage(MSG_SET_TAGS, tags));

      // The command's code stays on the builder, while a fixed field and the alias go into its
      // JSON payload, with success set to true.
      CommandBuilder commandBuilder = new CommandBuilder()
              .setCode(StringFogHelper.decrypt(""))
              .set(StringFogHelper.decrypt(""), StringFogHelper.decrypt(""))
              .set(StringFogHelper.decrypt(""), alias)
              .setSuccess(true);
      CommandDispatcher.getInstance().dispatch(commandBuilder);
    }

    Log.d(StringFogHelper.decrypt(""), StringFogHelper.decrypt("") + AppBootstrap.appVersion);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();

    // Each action constant is compared with the constant first, so a null action matches neither
    // branch and the broadcast is ignored.
    if (StringFogHelper.decrypt("").equals(intent.getAction())) {
      setAlias(bundle.getString(StringFogHelper.decrypt("")));
    } else if (StringFogHelper.decrypt("").equals(intent.getAction())) {
      PushRegisterCommand.launchMainActivity(context);
    }
  }
}
