/*
 * Stand-in for the AVFS disk-cache library's object cache interface (an outside library).
 */
package com.taobao.alivfssdk.cache;

/**
 * Keyed object cache; set and remove calls report success to callbacks.
 */
public interface IAVFSCache {
    interface OnObjectSetCallback {
        void onObjectSetCallback(String key, boolean success);
    }

    interface OnObjectRemoveCallback {
        void onObjectRemoveCallback(String key, boolean success);
    }

    interface OnAllObjectRemoveCallback {
        void onAllObjectRemoveCallback(boolean success);
    }

    Object objectForKey(String key);

    void setObjectForKey(String key, Object value, OnObjectSetCallback callback);

    void removeObjectForKey(String key, OnObjectRemoveCallback callback);

    void removeAllObject(OnAllObjectRemoveCallback callback);
}
