package cn.jiguang.report7;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jiguang.report6.SdkUtils;
import cn.jiguang.report6.ServiceAction;
import cn.jiguang.log.Logger2;
import cn.jiguang.common.ReceiverRegistrar;
import cn.jiguang.rules.EventRuleManager;
import cn.jiguang.startup.SdkBootstrap;

import guard.guard.strings.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentInfoReporter extends ServiceAction {

    @SuppressLint("StaticFieldLeak")
    private volatile static IntentInfoReporter instance = null;

    public static IntentInfoReporter getInstance() {
        if (null == instance) {
            synchronized (IntentInfoReporter.class) {
                if (null == instance) {
                    instance = new IntentInfoReporter();
                }
            }
        }
        return instance;
    }

    private Context context;

    private JSONObject intentExtras;

    @Override
    public String getKey(Context context) {
        this.context = context;
        return StringDecoder.decode("");
    }

    @Override
    public void clearAction(Context context, String cacheKey) {
        if (EventRuleManager.getInstance().isEventBlocked(1200)) return;
        try {
            String permission = context.getPackageName() + SdkBootstrap.receiverPermissionSuffix;
            Intent intent = ReceiverRegistrar.register(context, null, new IntentFilter(
                    StringDecoder.decode("")
            ), permission, null);
            if (intent == null)
                return;
            int firstValue = intent.getIntExtra(StringDecoder.decode(""), -1);
            int secondValue = intent.getIntExtra(StringDecoder.decode(""), -1);
            int mappedCode = intent.getIntExtra(StringDecoder.decode(""), -1);
            // Remap the raw code to the reported value; other values pass through unchanged
            switch (mappedCode) {
                case 1:
                    mappedCode = 0;
                    break;
                case 2:
                    mappedCode = 2;
                    break;
                case 3:
                case 4:
                    mappedCode = 1;
                    break;
                case 5:
                    mappedCode = 3;
                    break;
            }
            int fourthValue = intent.getIntExtra(StringDecoder.decode(""), -1);
            int fifthValue = intent.getIntExtra(StringDecoder.decode(""), -1);
            if (intentExtras == null) intentExtras = new JSONObject();
            intentExtras.put(StringDecoder.decode(""), firstValue);
            intentExtras.put(StringDecoder.decode(""), secondValue);
            intentExtras.put(StringDecoder.decode(""), mappedCode);
            intentExtras.put(StringDecoder.decode(""), fourthValue);
            intentExtras.put(StringDecoder.decode(""), fifthValue);
            Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("")+intentExtras);
            super.clearAction(context, cacheKey);
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""),StringDecoder.decode("")+e.getMessage());
        }
    }

    @Override
    public void removeAction(Context context, String cacheKey) {
        if (EventRuleManager.getInstance().isEventBlocked(1200)) return;
        if (intentExtras == null) {
            Logger2.warn(StringDecoder.decode(""),StringDecoder.decode(""));
            return;
        }
        SdkUtils.mergeJson(context, intentExtras, StringDecoder.decode(""));
        SdkUtils.reportEventWithObject(context, (Object) intentExtras);
        super.removeAction(context, cacheKey);
        intentExtras = null;
    }
}
