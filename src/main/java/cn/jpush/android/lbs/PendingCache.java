/*
 * Keeps a single shared cache of LocationInfo entries keyed by address, split into two
 * insertion-ordered maps: entries of type 2 go to the secondary map and all other types to the
 * primary map. init has to run first. It restores both maps from private files, or for certain
 * stored version codes from an older serialized map. It then moves type-2 entries out of the
 * primary map, drops expired entries and trims the primary map to the stored limit. Each add, bulk
 * replace, update and successful removal rewrites the affected map's file and reports to an
 * optional CacheListener, ending with an emptiness flag for both maps together.
 */
package cn.jpush.android.lbs;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.cache.CacheUtils;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.version.PushEnabler;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.location.LocationInfo;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IoUtils;

import obfuscator.runtime.strings.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class PendingCache {

    /**
     * Holds every entry whose type is not 2, bounded by cacheLimit through trim. It stays null
     * until init runs restore, which always leaves both maps non-null.
     */
    private volatile LinkedHashMap<String, LocationInfo> primaryMap;
    /**
     * Holds type-2 entries. Its size is capped at maxCount by add and by replaceAll, not by
     * cacheLimit.
     */
    private volatile LinkedHashMap<String, LocationInfo> secondaryMap;
    private static PendingCache instance = null;
    public Context context;
    /**
     * Bounds only the primary map. init overwrites this default with the value read back through
     * CacheUtils.
     */
    public int cacheLimit = 100;
    private CacheListener listener;
    /**
     * Static, so the cap applies to every caller. It limits both the secondary map in add and the
     * number of array elements replaceAll reads.
     */
    public static int maxCount = 200;

    private PendingCache() {
    }

    /**
     * The second null check inside the class lock stops two threads that both passed the first
     * check from each constructing an instance.
     */
    public static PendingCache getInstance() {
        if (instance == null) {
            synchronized (PendingCache.class) {
                if (instance == null) {
                    instance = new PendingCache();
                }
            }
        }
        return instance;
    }

    /**
     * The limit is stored through CacheUtils so a later init reads it back, and it takes effect at
     * once. For example, lowering it to 3 with 5 primary entries evicts the two earliest-inserted
     * ones.
     */
    public void setCacheLimit(int size) {
        CacheUtils.setCacheLimit(context, size);
        this.cacheLimit = size;
        trim(this.cacheLimit);
    }

    /**
     * Keeps the application context so later persist calls can write files. restore runs before
     * trim so the limit also applies to restored data.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        this.context = context.getApplicationContext();
        this.cacheLimit = CacheUtils.getCacheLimit(context, 10);
        restore(context);
        trim(this.cacheLimit);
    }

    /**
     * Routes the entry to a map by its type. A new address is rejected if it is already expired or
     * if it is type 2 and the secondary map is full. An existing address is either removed, when
     * the incoming copy is expired, or replaced by the incoming copy. Every path that gets past
     * the checks ends in persistAndNotify.
     */
    public void add(LocationInfo jSONObject) {
        if (!isValid(jSONObject)) {
            return;
        }
        int newType = jSONObject.type;
        LinkedHashMap<String, LocationInfo> mMap = mapFor(newType);
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + mMap.size() + StringDecoder.decode("") + newType);
        LocationInfo oldEntry = mMap.get(jSONObject.address);
        if (null == oldEntry) {
            // if the new entry is Tag, limit the max count
            if (newType == 2 && mMap.size() >= maxCount) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + maxCount + StringDecoder.decode("") + jSONObject.address);
                return;
            }
            //Check the new one whether expire
            if (jSONObject.interval * 1000L <= System.currentTimeMillis()) {
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + jSONObject.address + StringDecoder.decode(""));
                return;
            }
            // ensure the capacity of the primary map; tags are bounded by maxCount above
            if (newType != TYPE_Tag) {
                // Evicts the earliest primary entries until one slot is free. With a limit of 10
                // and 10 entries, one entry goes. Each eviction goes through remove, so it
                // persists and fires onRemoved.
                trim(cacheLimit - 1);
            }
            mMap.put(jSONObject.address, jSONObject);
            if (listener != null) {
                listener.onAdded(jSONObject);
            }
        } else {
            // Check the new one whether expire
            if (jSONObject.interval * 1000L <= System.currentTimeMillis()) {
                remove(oldEntry);
            } else {
                // update gets the old entry before the new object takes its key. LinkedHashMap
                // keeps the key's original insertion position on a re-put, so trim order is
                // unchanged.
                jSONObject.update(oldEntry);
                mMap.put(jSONObject.address, jSONObject);
                if (listener != null) {
                    listener.onUpdated(oldEntry, jSONObject);
                }
            }
        }
        // Also reached after the expired-replacement branch, where remove has already persisted
        // once.
        persistAndNotify(newType);
    }

    /**
     * The secondary map is copied first and the primary map second. For an address present in
     * both, the primary value wins but keeps the secondary map's position.
     */
    public LinkedHashMap<String, LocationInfo> getAll() {
        LinkedHashMap<String, LocationInfo> result = new LinkedHashMap<>();
        result.putAll(secondaryMap);
        result.putAll(primaryMap);
        return result;
    }

    /**
     * Replaces only the secondary map, using the first min(length, maxCount) elements. For
     * example, 250 elements with maxCount 200 reads indices 0 to 199. Entries are not validated,
     * type-checked or tested for expiry here, and a repeated address keeps the later value.
     */
    public void replaceAll(JSONArray jSONArray) {
        if (null == jSONArray) {
            return;
        }
        LinkedHashMap<String, LocationInfo> newMap = new LinkedHashMap<>();
        try {
            int tagLimit = jSONArray.length() > maxCount ? maxCount : jSONArray.length();
            for (int i = 0; i < tagLimit; i++) {
                LocationInfo loc = LocationInfo.fromJson(jSONArray.getJSONObject(i));
                newMap.put(loc.address, loc);
            }
        } catch (Throwable e) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return;
        }
        // Assigned only after every element parsed, so any parse failure leaves the old secondary
        // map in place.
        secondaryMap = newMap;
        persistAndNotify(2);
        if (listener != null) {
            // The null arguments signal a bulk replacement rather than a single-entry change.
            listener.onUpdated(null, null);
        }
    }

    /**
     * An empty id or an empty or null info object is ignored. When info carries the type field,
     * only the map for that type is updated, with 1 as the fallback. Otherwise the entry is
     * updated in the primary map and then in the secondary map. The boolean only decides whether
     * onUpdated fires.
     */
    public void update(String entryId, JSONObject info, boolean smooooth) {
        if (TextUtils.isEmpty(entryId) || info == null || info.length() == 0) {
            return;
        }
        int targetType;
        if (info.has(StringDecoder.decode(""))) {
            targetType = info.optInt(StringDecoder.decode(""), 1);
        } else {
            // If the id is absent from the primary map, updateEntry just logs and returns, and the
            // secondary update below still runs.
            updateEntry(entryId, info, 1, smooooth);
            targetType = 2;
        }
        updateEntry(entryId, info, targetType, smooooth);
    }

    /**
     * Looks the key up in both maps and removes each hit. remove then picks the map again from the
     * entry's own type field.
     */
    public void removeByKey(String key) {
        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + key);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        LocationInfo tV = primaryMap.get(key);
        LocationInfo aV = secondaryMap.get(key);
        if (tV != null) {
            remove(tV);
        }
        if (aV != null) {
            remove(aV);
        }
        if (tV == null && aV == null) {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + key + StringDecoder.decode(""));
        }
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Null entries and entries without an address are ignored. The map is chosen from the entry's
     * type. Persisting and onRemoved happen only when the key was actually present.
     */
    public void remove(LocationInfo locationInfo) {
        if (null != locationInfo) {
            if (TextUtils.isEmpty(locationInfo.address)) {
                return;
            }
        } else {
            return;
        }
        int oType = locationInfo.type;
        String oKey = locationInfo.address;
        LinkedHashMap<String, LocationInfo> jMap = mapFor(oType);
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + jMap.size() + StringDecoder.decode("") + oType);
        LocationInfo old = jMap.remove(oKey);
        if (null != old) {
            persistAndNotify(oType);
            if (listener != null) {
                listener.onRemoved(locationInfo);
            }
        } else {
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + locationInfo.address + StringDecoder.decode(""));
        }
    }

    /**
     * An address held in both maps is counted twice.
     */
    public int size() {
        return primaryMap.size() + secondaryMap.size();
    }

    /**
     * Callbacks run on the calling thread from inside the cache methods. onUpdated receives (null,
     * null) after replaceAll and the same object twice after updateEntry.
     */
    public interface CacheListener {
        void onAdded(LocationInfo jSONObject);

        void onUpdated(LocationInfo oldEntity, LocationInfo newEntity);

        void onEmptyChanged(boolean isEmpty);

        void onRemoved(LocationInfo locationInfo);
    }

    ////////////////////////////////All Below are private method////////////////////////////////

    private static final int TYPE_Tag = 2;
    private static final int TYPE_Important = 1;

    /**
     * Any type other than 2, including 0 or unknown values, selects the primary map.
     */
    private LinkedHashMap<String, LocationInfo> mapFor(int infoType) {
        return infoType == TYPE_Tag ? secondaryMap : primaryMap;
    }

    /**
     * Range bounds are inclusive. A latitude of 90 passes, while 90.1 or a timestamp of -1 fails.
     */
    private boolean isValid(LocationInfo info) {
        if (info == null
                || TextUtils.isEmpty(info.address)
                || info.timestamp == -1
                || info.latitude < -90 || info.latitude > 90
                || info.longitude < -180 || info.longitude > 180) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return false;
        }
        return true;
    }

    private void persistAndNotify(int type) {
        persist(type);
        if (listener != null) {
            // The flag is true only when both maps are empty.
            listener.onEmptyChanged(primaryMap.isEmpty() && secondaryMap.isEmpty());
        }
    }

    /**
     * Type 0 writes both files. Otherwise the whole selected map is serialized as one JSON object
     * keyed by address and written through FileUtils.writeString. A write failure is logged and
     * swallowed, so the in-memory map stays ahead of the file.
     */
    private void persist(int taType) {
        if (taType == 0) {
            persist(TYPE_Tag);
            persist(TYPE_Important);
            return;
        }
        LinkedHashMap<String, LocationInfo> jMap = taType == TYPE_Tag ? secondaryMap : primaryMap;
        String filename = taType == TYPE_Tag ? StringDecoder.decode("") : StringDecoder.decode("");
        String tag = taType == TYPE_Tag ? StringDecoder.decode("") : StringDecoder.decode("");
        String message = taType == TYPE_Tag ? "" : "";
        Logger.dd(tag, StringDecoder.decode(message));
        if (jMap == null) {
            return;
        }
        try {
            File targetFile = FileUtils.getPrivateFile(context, filename);
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry<String, LocationInfo> entry : jMap.entrySet()) {
                jSONObject.put(entry.getKey(), entry.getValue().toJson());
            }
            FileUtils.writeString(targetFile.getAbsolutePath(), jSONObject.toString());
        } catch (Throwable e) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Evicts from the front of the primary map, which is the earliest inserted, until its size is
     * at most expectLen. For example, with expectLen 9 and size 10, one pass removes one entry.
     */
    private void trim(int expectLen) {
        int size = primaryMap.size();
        if (size > expectLen) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + size + StringDecoder.decode("") + expectLen + StringDecoder.decode(""));
            // iterate over a copy, since remove() changes the map itself
            Iterator<LocationInfo> iterator = new ArrayList<>(primaryMap.values()).iterator();
            while (iterator.hasNext() && size > expectLen) {
                LocationInfo entry = iterator.next();
                if (null != entry) {
                    remove(entry);
                }
                // remove picks the map from the entry's type, so a type-2 entry left in the
                // primary map would be missed there. This second removal takes it out of the
                // primary map either way.
                primaryMap.values().remove(entry);
                --size;
            }
        }
    }

    /**
     * New-format files are loaded if present. When the primary file is missing, the stored version
     * code decides between two migrations from an older serialized map, and a successful migration
     * marks the primary map for rewriting. Afterwards, type-2 entries leave the primary map,
     * expired entries are dropped, and only maps that changed are written back.
     */
    private void restore(Context context) {
        boolean isImpDirty = false;
        boolean isAssDirty = false;
        try {
            File tagF = FileUtils.getPrivateFile(context, StringDecoder.decode(""));
            if (tagF != null && tagF.exists()) {
                secondaryMap = loadMap(context, TYPE_Tag);
            }
            File impF = FileUtils.getPrivateFile(context, StringDecoder.decode(""));
            if (impF != null && impF.exists()) {
                primaryMap = loadMap(context, TYPE_Important);
            } else {
                int vC = Sp.get(context, Key.PushVerCode()).intValue();
                File oldPersist = null;
                Object entity = null;
                // Codes 318 to 330 hold PushMessage values that toEntry converts field by field.
                // Codes 331 to 349 already hold LocationInfo values.
                if (vC >= 318 && vC <= 330) {
                    oldPersist = FileUtils.getPrivateFile(context, StringDecoder.decode(""));
                    entity = FileUtils.readObject(oldPersist);
                    if (entity != null && !((LinkedHashMap<String, PushMessage>) entity).isEmpty()) {
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + entity);
                        LinkedHashMap<String, LocationInfo> nMap = new LinkedHashMap<>();
                        LinkedHashMap<String, PushMessage> map0 = (LinkedHashMap<String, PushMessage>) entity;
                        for (Map.Entry<String, PushMessage> entryX : map0.entrySet()) {
                            nMap.put(entryX.getKey(), toEntry(entryX.getValue()));
                        }
                        if (!nMap.isEmpty()) {
                            primaryMap = nMap;
                            isImpDirty = true;
                        }
                    }
                } else if (vC > 330 && vC < 350) {
                    oldPersist = FileUtils.getPrivateFile(context, StringDecoder.decode(""));
                    entity = FileUtils.readObject(oldPersist);
                    primaryMap = (LinkedHashMap<String, LocationInfo>) entity;
                    if (primaryMap != null && !primaryMap.isEmpty()) {
                        isImpDirty = true;
                    }
                }
            }
            // Reached only when no earlier step in the try block throws. Otherwise the stored
            // version code is left as it was.
            Sp.set(context, Key.PushVerCode().set(PushEnabler.versionCode));
        } catch (Throwable th) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + th);
        }
        // Whatever failed above, both maps end up non-null from here on.
        if (null == secondaryMap) {
            secondaryMap = new LinkedHashMap<>();
        }
        if (null == primaryMap) {
            primaryMap = new LinkedHashMap<>();
        } else {
            Set<Map.Entry<String, LocationInfo>> set = primaryMap.entrySet();
            Iterator<Map.Entry<String, LocationInfo>> iterator = set.iterator();
            // Removal goes through the iterator so the primary map can shrink while it is being
            // walked.
            while (iterator.hasNext()) {
                LocationInfo entry = iterator.next().getValue();
                if (null != entry && entry.type == TYPE_Tag) {
                    Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + entry.address + StringDecoder.decode(""));
                    secondaryMap.put(entry.address, entry);
                    iterator.remove();
                    isAssDirty = true;
                }
            }
        }
        // Both calls run before the checks below, so each map is cleaned even if the other one is
        // already dirty.
        boolean assDirty = removeExpired(TYPE_Tag);
        boolean impDirty = removeExpired(TYPE_Important);
        if (isImpDirty || impDirty) {
            persist(TYPE_Important);
        }
        if (isAssDirty || assDirty) {
            persist(TYPE_Tag);
        }
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + primaryMap.size() + StringDecoder.decode("")
                + secondaryMap.size());
    }

    /**
     * Returns an empty map for a missing file and null for a null context, which restore turns
     * into an empty map. Entries are keyed by their own address rather than the JSON key, and
     * entries that fromJsonWithContext returns as null are skipped.
     */
    private LinkedHashMap<String, LocationInfo> loadMap(Context context, int infoType) {
        if (context == null) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        LinkedHashMap<String, LocationInfo> targetMap = new LinkedHashMap<>();
        String filename = StringDecoder.decode(infoType == TYPE_Tag ? "" : "");
        FileInputStream inputStream = null;
        try {
            File file = FileUtils.getPrivateFile(context, filename);
            if (!file.exists()) {
                return targetMap;
            }
            inputStream = new FileInputStream(file);
            byte[] byteArray = IoUtils.readBytes(inputStream);
            // Uses the platform default charset, which is UTF-8 on Android.
            String jStr = new String(byteArray);
            JSONObject jObj = new JSONObject(jStr);
            Iterator iterator = jObj.keys();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                JSONObject jInfo = jObj.getJSONObject(key.toString());
                LocationInfo t = LocationInfo.fromJsonWithContext(context, jInfo);
                if (t != null) {
                    targetMap.put(t.address, t);
                }
            }
        } catch (Throwable e) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return targetMap;
    }

    /**
     * Copies PushMessage fields one by one and leaves type unset. restore afterwards moves any
     * type-2 entry to the secondary map.
     */
    private static LocationInfo toEntry(PushMessage pushMsg) {
        LocationInfo rt = new LocationInfo();
        rt.address = pushMsg.extraText;
        rt.timestamp = pushMsg.timestamp;
        rt.source = pushMsg.extraLabel;
        rt.enabled = pushMsg.isOffline;
        rt.interval = pushMsg.expireTime;
        rt.longitude = pushMsg.imageWidth;
        rt.latitude = pushMsg.maxHeight;
        rt.extra = pushMsg.payload;
        return rt;
    }

    /**
     * Removes expired entries silently, with no listener calls and no persisting. The caller uses
     * the return value to decide whether to rewrite the file.
     */
    private boolean removeExpired(int infoType) {
        LinkedHashMap<String, LocationInfo> targetMap = infoType == TYPE_Tag ? secondaryMap : primaryMap;
        if (null == targetMap || targetMap.isEmpty()) {
            return false;
        }
        boolean cleansed = false;
        Iterator<Map.Entry<String, LocationInfo>> iterator = targetMap.entrySet().iterator();
        while (iterator.hasNext()) {
            LocationInfo entity = iterator.next().getValue();
            if (null != entity && entity.interval * 1000L <= System.currentTimeMillis()) {
                cleansed = true;
                Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + entity.address + StringDecoder.decode(""));
                iterator.remove();
            }
        }
        return cleansed;
    }

    /**
     * A missing id returns early without persisting. applyJson changes the stored object in place.
     * If the new interval has already passed, the entry is removed, which also persists it.
     * Otherwise onUpdated fires only when refresh is requested, and the map is persisted in both
     * of these cases.
     */
    private void updateEntry(String entryId, JSONObject info, int targetType, boolean shouldRefresh) {
        LinkedHashMap<String, LocationInfo> jMap = mapFor(targetType);
        Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + jMap.size() + StringDecoder.decode("") + targetType);
        LocationInfo old = jMap.get(entryId);
        if (old == null) {
            Logger.ww(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        old.applyJson(info);
        if (old.interval * 1000L <= System.currentTimeMillis()) {
            remove(old);
        } else if (shouldRefresh && listener != null) {
            listener.onUpdated(old, old);
        }
        persistAndNotify(targetType);
    }
}
