/*
 * Binds an app key to the shared IdCacheManager. configure stores the key, and queryPackage and
 * queryDevice pass it to the manager, while queryData asks for a value that takes no key. Before
 * configure runs, the key passed on is null.
 */
package cn.jiguang.idprovider;

import android.content.Context;

/** Reads the three ids a vendor id provider hands to an app key, through {@link IdCacheManager}. */
public class PackageProvider {
    private final IdCacheManager manager;
    private String appKey;

    public PackageProvider(Context context) {
        this.manager = IdCacheManager.getInstance(context);
    }

    public void configure(String appKey) {
        this.appKey = appKey;
    }

    public String queryData() {
        return manager.getOaid();
    }

    public String queryPackage() {
        return manager.getVaid(appKey);
    }

    public String queryDevice() {
        return manager.getAaid(appKey);
    }
}
