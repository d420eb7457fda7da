/*
 * Stores two values through PreferenceStore and fires events when they change.
 * checkAndStoreNetworkInfo compares the saved network info with the current one, ignoring case. It
 * returns false when they match; otherwise it saves the new value, sends an event and returns
 * true. syncPendingValue checks the stored value against a fixed current string, fires an event on
 * a prefix match, and then saves the current string if it differs.
 */
package cn.jiguang.dispatch;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.events.EventSender;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.StringUtils2;

import obfuscation.strings.runtime.StringDecoder;

public class SdkStarter {
  public static boolean checkAndStoreNetworkInfo(Context context) {
    String savedInfo = PreferenceStore.getValue(context, ConfigItem.stringWithPrefix());
    String networkInfo = ReportHelper.getNetworkInfo(context);
    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + networkInfo + StringDecoder.decode("") + savedInfo);
    // A blank saved value, or one equal to a fixed marker string, skips the comparison, so the
    // current info is always saved and the event is sent.
    if(!StringUtils2.isBlank(savedInfo) && !StringDecoder.decode("").equals(savedInfo)) {
      if(savedInfo.equalsIgnoreCase(networkInfo)) {
        return false;
      }
    }

    PreferenceStore.putAll(context, new ConfigItem[]{((ConfigItem)ConfigItem.stringWithPrefix()).setValue(networkInfo)});
    Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
    EventSender.sendSimpleEvent(context);
    return true;
  }

  public static void syncPendingValue(Context context) {
    String storedValue = PreferenceStore.getValue(context, ConfigItem.stringForcedWithPrefix());
    String currentValue = StringDecoder.decode("");
    // This check reads the stored value before it is overwritten. The event fires only when the
    // stored value is empty or starts with one fixed prefix, and the current value starts with
    // another.
    if((TextUtils.isEmpty(storedValue) || storedValue.startsWith(StringDecoder.decode(""))) && currentValue.startsWith(StringDecoder.decode(""))) {
      EventSender.triggerEvent48(context);
    }

    // The write happens only when the value is missing or different, so repeat calls with an
    // unchanged value leave storage alone.
    if(TextUtils.isEmpty(storedValue) || !currentValue.equals(storedValue)) {
      PreferenceStore.putAll(context, new ConfigItem[]{((ConfigItem)ConfigItem.stringForcedWithPrefix()).setValue(currentValue)});
    }

  }
}
