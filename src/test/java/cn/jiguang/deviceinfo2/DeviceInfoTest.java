package cn.jiguang.deviceinfo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.jiguang.contentid.ContentIdClient;
import cn.jiguang.idprovider.PackageProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test(timeout = 10000)
    public void withoutTheVendorIdServicesEveryFetchEndsEmpty() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // the main thread never waits on a service
        assertEquals("", DeviceInfo.getDeviceId(context));
        FutureTask<String> byKey = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return DeviceInfo.getInfoByKey(context, "oaid");
            }
        });
        new Thread(byKey).start();
        assertEquals("", byKey.get(5, TimeUnit.SECONDS));
        // the id providers are not installed: their reads end at once, within their two-second waits
        assertNull(new ContentIdClient(context).queryData());
        PackageProvider provider = new PackageProvider(context);
        provider.configure("key");
        assertNull(provider.queryPackage());
    }
}
