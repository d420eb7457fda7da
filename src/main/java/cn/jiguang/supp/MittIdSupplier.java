/*
 * Callback adapter for the vendor OAID SDK: it forwards the supported flag and the supplier,
 * unchanged, to the OaidFetcher given at construction.
 */
package cn.jiguang.supp;

import cn.jiguang.oaid.OaidFetcher;

import com.bun.miitmdid.core.IdListener;
import com.bun.miitmdid.supplier.IdSupplier;

/** Listener handed to the vendor OAID SDK; passes its answer on to the fetcher. */
public class MittIdSupplier implements IdListener<IdSupplier> {
    private final OaidFetcher fetcher;

    public MittIdSupplier(OaidFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void onSupport(boolean supported, IdSupplier supplier) {
        fetcher.onIdsAvailable(supported, supplier);
    }
}
