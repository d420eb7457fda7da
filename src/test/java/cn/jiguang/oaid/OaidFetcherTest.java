/*
 * Checks that OaidFetcher, given a supplier through onIdsAvailable, puts a result string on
 * resultQueue that contains the supplier's OAID, even when VAID and AAID are null.
 */
package cn.jiguang.oaid;

import static org.junit.Assert.assertTrue;

import com.bun.miitmdid.supplier.IdSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OaidFetcherTest {

    @Test(timeout = 5000)
    public void idsFromTheVendorSupplierComeBackAsJson() throws Exception {
        OaidFetcher fetcher = new OaidFetcher(RuntimeEnvironment.getApplication());
        fetcher.onIdsAvailable(true, new IdSupplier() {
            public String getOAID() { return "oaid-1"; }
            public String getVAID() { return null; }
            public String getAAID() { return null; }
        });
        // take blocks until a result is queued, so the 5 s timeout fails the test if none ever is.
        assertTrue(fetcher.resultQueue.take().contains("oaid-1"));
    }
}
