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

public class c {
    private final static Object d = new Object();
    private static volatile c a;
    private TagAliasReceiver b;
    private ConcurrentHashMap<Long, CallBackParams> c = new ConcurrentHashMap<>();
    private AtomicBoolean e = new AtomicBoolean(false);

    private c() {
    }

    public static c a() {
        if (null == a) {
            synchronized (d) {
                if (null == a) {
                    a = new c();
                }
            }
        }
        return a;
    }

    private String a(CallBackParams params) {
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
    private void a(Context context, int errorCode, long sequence) {

        if (errorCode == JPushInterface.ErrorCode.TIMEOUT) {
            Logger.v(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
        } else {
            Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        //查找缓存信息
        CallBackParams params = a(sequence);
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return;
        }
        // 找到缓存，移除缓存
        b(sequence);
        //处理结果回调
        a(context, params, errorCode, false);
    }

    /**
     * 处理结果带回调的广播
     */
    private void a(Context context, int errorCode, long sequence,
                   Intent data) {
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sequence);
        //查找缓存信息
        CallBackParams params = a(sequence);
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return;
        }
        // 找到缓存，移除缓存
        a().b(sequence);
        boolean isTagExist = false;
        if (null != data) {
            try {
                if (params.action == 5) {
                    if (params.protoType == 1) {
                        ArrayList<String> tagsArray = data.getStringArrayListExtra(StringDecoder.decode(""));
                        if (null != tagsArray) {
                            params.tags = new HashSet<>(tagsArray);
                            Logger.d(StringDecoder.decode(""),
                                    StringDecoder.decode("") + params.tags);
                        }
                    } else if (params.protoType == 2) {
                        params.alias = data.getStringExtra(StringDecoder.decode(""));
                        Logger.d(StringDecoder.decode(""),
                                StringDecoder.decode("") + params.tags);
                    }
                } else if (params.action == 6) {
                    isTagExist = data.getBooleanExtra(StringDecoder.decode(""), false);
                }
            } catch (Throwable e) {
                Logger.d(StringDecoder.decode(""),
                        StringDecoder.decode("") + e);
            }
        }
        //找到后进行处理，进行结果回调
        a(context, params, errorCode, isTagExist);
    }

    /**
     * 进行结果回调
     */
    private void a(Context context, CallBackParams params, int errorCode, boolean isTagExist) {
        Logger.d(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + params);

        if (params.protoType == 0) {
            TagAliasCallback callBack = params.tagAliasCallBack;
            if (null != callBack) {
                callBack.gotResult(errorCode, params.alias, params.tags);
            }
        } else {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    private void c(Context context) {
        if (null == c || c.isEmpty()) {
            return;
        }
        ArrayList<Long> timeoutSequence = new ArrayList<Long>();
        for (Map.Entry<Long, CallBackParams> entry : c.entrySet()) {
            CallBackParams params = entry.getValue();
            if (params.isTimeOut(20 * 1000)) {
                timeoutSequence.add(entry.getKey());
            }
        }
        for (Long sequence : timeoutSequence) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            a(context, JPushInterface.ErrorCode.TIMEOUT, sequence);
        }
    }

    public CallBackParams a(long sequence) {
        return c.get(sequence);
    }


    public JPushMessage a(Context context, Intent intent) {
        long sequence = intent.getLongExtra(StringDecoder.decode(""), -1);
        int errorCode = intent.getIntExtra(StringDecoder.decode(""), 0);
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sequence);
        //查找缓存信息
        CallBackParams params = a(sequence);
        if (null == params) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + sequence);
            return null;
        }
        // 找到缓存，移除缓存
        a().b(sequence);
        boolean isTagExist = false;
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
        JPushMessage.setSequence(params.sequence);

        if (params.protoType == 1) {
            // set tags
            if (params.action == 6) {
                JPushMessage.setCheckTag(a(params));
                JPushMessage.setTagCheckStateResult(isTagExist);
                JPushMessage.setTagCheckOperator(true);
            } else {
                JPushMessage.setTags(params.tags);
            }
        } else if (params.protoType == 3) {
            try {
                String pros = intent.getStringExtra(StringDecoder.decode(""));
                if (!TextUtils.isEmpty(pros)) {
                    final HashMap<String, Object> pas = new HashMap<String, Object>();
                    JSONObject json = new JSONObject(pros);
                    Iterator<String> keys = json.keys();
                    String key;
                    while (keys.hasNext()) {
                        key = keys.next();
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

    synchronized public void a(Context context) {
        if (!e.get()) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addCategory(context.getPackageName());
                intentFilter.addAction(StringDecoder.decode(""));
                intentFilter.addAction(StringDecoder.decode(""));

                if (b == null) {
                    b = new TagAliasReceiver();
                }
                ReceiverUtils.registerReceiver(context, b, intentFilter, context.getPackageName() + StringDecoder.decode(""), null);
                e.set(true);
            } catch (Exception e) {
                Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    public void a(Context context, long seq, int code, Intent originData) {
        Logger.v(StringDecoder.decode(""),
                StringDecoder.decode("") + seq + StringDecoder.decode("") + a().b());

        if (StringDecoder.decode("").equals(originData.getAction())) {
            // 处理没有回调结果响应
            a(context, code, seq);
        } else {
            // 处理带回调结果的响应
            a(context, code, seq, originData);
        }
        b(context);
    }

    public void a(Context context, Long sequence, CallBackParams params) {
        c(context);
        c.put(sequence, params);
    }

    public ConcurrentHashMap<Long, CallBackParams> b() {
        return c;
    }

    public void b(long sequence) {
        c.remove(sequence);
    }

    synchronized public void b(Context context) {
        c(context);
        if (!e.get() || null == c || !c.isEmpty()) {
            Logger.v(StringDecoder.decode(""),
                    StringDecoder.decode(""));
            return;
        }

        try {
            if (null != b) {
                context.unregisterReceiver(b);
                b = null;
            }
        } catch (IllegalArgumentException e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), e);
        } catch (Exception e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
        e.set(false);
        Logger.v(StringDecoder.decode(""), StringDecoder.decode(""));
    }

}
