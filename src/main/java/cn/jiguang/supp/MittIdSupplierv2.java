/*
 * Same forwarding as MittIdSupplier, but typed on the IdSupplier from the other supplier package
 * and feeding OaidFetcherV2.
 */
package cn.jiguang.supp;

import cn.jiguang.oaidv2.OaidFetcherV2;

import com.bun.miitmdid.core.IdListener;
import com.bun.supplier.IdSupplier;

/** Listener handed to the vendor OAID SDK; passes its answer on to the fetcher. */
public class MittIdSupplierv2 implements IdListener<IdSupplier> {
    private final OaidFetcherV2 fetcher;

    public MittIdSupplierv2(OaidFetcherV2 fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void onSupport(boolean supported, IdSupplier supplier) {
        fetcher.onIdsAvailable(supported, supplier);
    }
}
