package cn.jpush.android.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import shell.text.codec.StringDecoder;

import java.util.Map;

public class ApiStatisticsStore {

    private SharedPreferences a;
    private SharedPreferences.Editor b;

    public ApiStatisticsStore(Context context) {
        a = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
        b = a.edit();
    }

    public Map<String, Integer> a() {
        return (Map<String, Integer>) a.getAll();
    }

    @SuppressLint("CommitPrefEdits")
    public void a(String key) {
        int currentValue = a.getInt(key, 0);
        b.putInt(key, currentValue + 1);
        b.apply();
    }

    public void b() {
        b.clear();
        b.apply();
    }
}
