/*
 * Caches bind states per id in memory and fills them lazily from shared preferences. The stored
 * value is a JSON array whose element 0 is a timestamp and whose later elements are objects, each
 * holding an id and an integer state. loadBindStates keeps those entries only while the timestamp
 * is less than a day old. isBound reloads whenever the map is empty, and markBound writes the
 * whole map back through BindStateStore. A separate in-memory alias is kept for comparison and is
 * not persisted here.
 */
package com.taobao.agoo.bind;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;

import runtime.runtime.strings.StringDecoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindCache {
    public static final String SP_AGOO_BIND_FILE_NAME = StringDecoder.decode("");
    private Context context;
    private ConcurrentMap<String, Integer> bindStates = new ConcurrentHashMap<>();
    private long bindTime;
    private String bindAlias;

    public BindCache(Context context) {
        if (context == null) {
            throw new RuntimeException(StringDecoder.decode(""));
        }
        this.context = context.getApplicationContext();
    }

    private void loadBindStates() {
        try {
            SharedPreferences sp = context.getSharedPreferences(SP_AGOO_BIND_FILE_NAME, Context.MODE_PRIVATE);
            String str = sp.getString(StringDecoder.decode(""), null);
            if (TextUtils.isEmpty(str)) {
                ALog.w(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            JSONArray array = new JSONArray(str);
            bindTime = array.getLong(0);
            // The day window is checked against the wall clock. For example, with bindTime 1,000
            // the entries load while now is below 86,401,000.
            long now = System.currentTimeMillis();
            // 86400 seconds = 1 day
            if (now < (bindTime + 86400 * 1000L)) {
                // The loop starts at 1 because element 0 holds the timestamp.
                for (int i = 1; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String id = obj.getString(StringDecoder.decode(""));
                    int state = obj.getInt(StringDecoder.decode(""));
                    bindStates.put(id, state);
                }
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), bindStates);
            } else {
                ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), bindTime);
                // An expired timestamp is reset to 0 and the map stays empty, so every later
                // isBound call reads the preferences again.
                bindTime = 0;
            }
        } catch (Exception e) {
            // A parse failure partway through keeps any entries already put into the map.
            e.printStackTrace();
        }
    }

    public void clearBindAlias() {
        this.bindAlias = null;
    }

    public void markBound(String id) {
        Integer state = bindStates.get(id);
        // State 2 counts as bound, and the save is skipped when the id already has it, so
        // preferences are rewritten only on a change.
        if (state == null || state != 2) {
            bindStates.put(id, 2);
            com.taobao.accs.client.BindStateStore.saveBindStates(context, SP_AGOO_BIND_FILE_NAME, bindTime, bindStates);
        }
    }

    public boolean isBound(String id) {
        // Loading happens only when the map is empty, so entries added by markBound stop any
        // further reads.
        if (bindStates.isEmpty()) {
            loadBindStates();
        }

        Integer state = bindStates.get(id);
        ALog.i(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), id,
                StringDecoder.decode(""), state, StringDecoder.decode(""), bindStates);

        // This check runs after the lookup and overrides it, so a stored 2 still yields false when
        // the version-change check reports true.
        if (UtilityImpl.isAppVersionChanged(StringDecoder.decode(""), context)) {
            return false;
        }

        if (state == null || state != 2) {
            return false;
        } else {
            return true;
        }
    }

    public void setBindAlias(String bindAlias) {
        // A null or empty alias is ignored and keeps the previous one; only clearBindAlias removes
        // it.
        if (TextUtils.isEmpty(bindAlias)) {
            return;
        }
        this.bindAlias = bindAlias;
    }

    public boolean isCurrentAlias(String newAlias) {
        // With no alias set this is false, even for a null argument.
        return bindAlias != null && bindAlias.equals(newAlias);
    }
}
