package cn.jiguang.report7;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.ReportCallBack;
import cn.jiguang.report6.PreferenceStore;
import cn.jiguang.log.Logger2;

import guard.guard.strings.StringDecoder;

public class ReportResultCallback implements ReportCallBack {
    private Context context;
    private String extraKey;
    private String cacheKey;

    public ReportResultCallback(Context context, String extraKey, String cacheKey) {
        this.context = context;
        this.extraKey = extraKey;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onFinish(int i) {
        Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("")+i);
        if (i != 0)
            return;
        PreferenceStore.touchTimestamp(context,cacheKey);
        if (!TextUtils.isEmpty(extraKey))
            PreferenceStore.saveStoredValue(context, extraKey);
    }
}
