package cn.jpush.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.lbs.PendingCache;
import cn.jpush.android.local.JPushConstants;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private static LocationInfo fence(String id, long expiresInSeconds) {
        LocationInfo fence = new LocationInfo();
        fence.address = id;
        fence.type = 1;
        fence.latitude = 31.2304;
        fence.longitude = 121.4737;
        fence.timestamp = 500; // radius in metres
        fence.interval = System.currentTimeMillis() / 1000 + expiresInSeconds;
        fence.source = "server";
        return fence;
    }

    @Test
    public void aGeofenceIsCachedAndThePollerChecksItAgainstTheDevicePosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JPushConstants.mApplicationContext = app;
        // the location service's, permission's and provider's names are hidden: the host answers them
        final LocationManager locations = app.getSystemService(LocationManager.class);
        Context host = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return name.isEmpty() ? locations : super.getSystemService(name);
            }
        };
        shadowOf(app).grantPermissions("", "android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf(locations).setProviderEnabled("", true);
        Location here = new Location("");
        here.setLatitude(31.2305);
        here.setLongitude(121.4738);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation("", here);

        LocationManager2 manager = LocationManager2.getInstance(host);
        manager.setPriority(10);
        // an expired geofence is not taken
        manager.report(fence("expired", -1));
        assertNull(PendingCache.getInstance().getAll().get("expired"));

        manager.report(fence("fence-1", 3600));
        LocationInfo cached = PendingCache.getInstance().getAll().get("fence-1");
        assertNotNull(cached);
        // the poller's thread checks the fence against the position and records its state
        for (int i = 0; i < 300 && cached.extra == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("", cached.extra); // the hidden in/out state names are all ""
    }
}
