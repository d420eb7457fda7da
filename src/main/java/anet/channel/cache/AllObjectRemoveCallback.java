/*
 * Callback for removing all objects from an IAVFSCache that ignores the result.
 */
package anet.channel.cache;

import com.taobao.alivfssdk.cache.IAVFSCache;

class AllObjectRemoveCallback implements IAVFSCache.OnAllObjectRemoveCallback {
    @Override
    public void onAllObjectRemoveCallback(boolean success) {
    }
}
