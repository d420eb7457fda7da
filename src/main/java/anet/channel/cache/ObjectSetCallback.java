/*
 * Callback for storing one cache object that ignores its key and result.
 */
package anet.channel.cache;

import com.taobao.alivfssdk.cache.IAVFSCache;

class ObjectSetCallback implements IAVFSCache.OnObjectSetCallback {
    @Override
    public void onObjectSetCallback(String key, boolean success) {
    }
}
