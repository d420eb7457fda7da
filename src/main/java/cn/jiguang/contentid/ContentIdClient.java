/*
 * Holds the caller's context and the process-wide ValueCache. The package and device queries pass
 * this app's package name as the lookup key, while the data query passes none.
 */
package cn.jiguang.contentid;

import android.content.Context;

import cn.jiguang.provider2.ValueCache;

/** Reads the three ids a vendor id provider publishes for this package, through {@link ValueCache}. */
public class ContentIdClient {
    private final Context context;
    private final ValueCache cache;

    public ContentIdClient(Context context) {
        this.context = context;
        this.cache = ValueCache.getInstance(context);
    }

    public String queryData() {
        return cache.getFirstValue();
    }

    public String queryPackage() {
        return cache.getSecondValue(context.getPackageName());
    }

    public String queryDevice() {
        return cache.getThirdValue(context.getPackageName());
    }
}
