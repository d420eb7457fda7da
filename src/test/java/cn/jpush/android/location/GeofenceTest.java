/*
 * Tests geofences under Robolectric. Reported fences are filtered by expiry and cached in
 * PendingCache, and a background poller compares a cached fence with the device's last known
 * position. On connection the geofence list is requested from the server once, and again after
 * that request times out. The location service, permissions and provider are set up on the test
 * application and passed in through a ContextWrapper. Pending requests are inspected by reading
 * RequestManager's private map through reflection and keeping those with command 37.
 */
package cn.jpush.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.dispatch.PendingRequest;
import cn.jiguang.dispatch.RequestManager;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.lbs.PendingCache;
import cn.jpush.android.local.JPushConstants;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    /** The core's requests waiting for the server, with command 37 (the geofence list). */
    @SuppressWarnings("unchecked")
    private static List<PendingRequest> listRequests() throws Exception {
        // Reflection reads the private pending field of the RequestManager singleton, so renaming
        // that field makes this helper throw NoSuchFieldException.
        Field field = RequestManager.class.getDeclaredField("pending");
        field.setAccessible(true);
        List<PendingRequest> found = new ArrayList<>();
        for (PendingRequest request : ((Map<Long, PendingRequest>) field.get(RequestManager.getInstance())).values()) {
            if (request.command == 37) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Builds a type 1 fence at fixed coordinates. interval holds the expiry in epoch seconds, so
     * an expiresInSeconds of -1 gives a time one second in the past and 3600 gives one an hour
     * ahead.
     */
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
        // The device position is 0.0001 degrees off the fence centre in both latitude and
        // longitude. That is about 11 m north and 9.5 m east, roughly 15 m away and well inside
        // the 500 m radius.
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

        // a tag fence goes to its own map and evicts no geofence
        LocationInfo kept = fence("fence-2", 3600);
        kept.enabled = true;
        manager.report(kept);
        manager.setPriority(1);
        LocationInfo tag = fence("tag-1", 3600);
        tag.type = 2;
        manager.report(tag);
        assertNotNull(PendingCache.getInstance().getAll().get("fence-2"));
    }

    @Test
    public void onConnectionTheGeofenceListIsAskedForOnceAndAgainAfterATimeout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager2 manager = LocationManager2.getInstance(app);
        // Counted first, since earlier tests may have left list requests pending in the shared
        // RequestManager.
        int before = listRequests().size();
        manager.onConnected();
        // A second connection while the first request is pending must not send another request, so
        // the count rises by only one.
        manager.onConnected();
        List<PendingRequest> sent = listRequests();
        assertEquals(before + 1, sent.size());

        // the request times out in the core, which tells the router (cmd 37): the next connection asks again
        PendingRequest first = sent.get(0);
        for (PendingRequest request : sent) {
            first = request.uid > first.uid ? request : first; // the newest request id
        }
        // handleMissing with the newest request's id plays the core's timeout for that request.
        RequestManager.getInstance().handleMissing(app, first.requestId);
        // The TIMEOUT callback for that uid is what lets the next onConnected ask again.
        manager.request(first.uid, JPushInterface.ErrorCode.TIMEOUT, null);
        manager.onConnected();
        long newest = 0;
        for (PendingRequest request : listRequests()) {
            newest = Math.max(newest, request.uid);
        }
        // The count is unchanged: the timed-out request is gone and one new request, with a larger
        // uid, has taken its place.
        assertEquals(before + 1, listRequests().size());
        assertTrue(newest > first.uid);
    }
}
