/*
 * Callback for removing one cache object that ignores its key and result.
 */
package anet.channel.cache;

import com.taobao.alivfssdk.cache.IAVFSCache;

class ObjectRemoveCallback implements IAVFSCache.OnObjectRemoveCallback {
    @Override
    public void onObjectRemoveCallback(String key, boolean success) {
    }
}
