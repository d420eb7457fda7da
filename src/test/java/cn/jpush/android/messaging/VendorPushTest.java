/*
 * Follows a system push token through ThirdPushManager and ThirdPushRegistry. getRomTypes sets the
 * 0x80 bit while the token is not yet uploaded. register gets the token from the bound service
 * into PrefsHelper. onConnected stores the token under ThirdPush_RegID and queues an upload
 * request, and onSuccess for that request sets ThirdPush_RegUpload and clears the bit.
 * pendingUpload reads the registry's private pendingRequests map by reflection, keyed by rom type.
 * The second test shows the retry rule: each onFailure raises retryCount up to three, and the
 * fourth failure removes the request.
 */
package cn.jpush.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.service.PushServiceStandIn;
import cn.jiguang.internal.JConstants;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.prefs.PrefsHelper;
import cn.jpush.android.report.PushReporter;

@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {

    /**
     * The rom type under test. It is also the key in pendingRequests and in the ThirdPush
     * preference keys.
     */
    private static final byte ASUS = 6;

    @SuppressWarnings("unchecked")
    private static ThirdPushRegistry.PendingRequest pendingUpload() throws Exception {
        Field field = ThirdPushRegistry.class.getDeclaredField("pendingRequests");
        field.setAccessible(true);
        return ((Map<Byte, ThirdPushRegistry.PendingRequest>) field.get(ThirdPushRegistry.getInstance())).get(ASUS);
    }

    @Test
    public void theSystemPushPluginRegistersStoresAndUploadsItsToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JPushConstants.mApplicationContext = app;
        JConstants.APP_KEY = "0123456789abcdef01234567";
        PushReporter.appContext = app;
        // the device's system push service, answered by the stand-in
        PackageInfo pkg = new PackageInfo();
        // The installed package and its single service are what the client looks for, so the
        // plugin counts as present.
        pkg.packageName = PushReporter.servicePackage;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg.packageName;
        service.name = ""; // the client's hidden service name, as the stand-in decoders give it
        pkg.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // Binding to this component is answered with the IBinder of a created PushServiceStandIn,
        // so the token comes from that class.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(pkg.packageName, PushServiceStandIn.class.getName()),
                Robolectric.buildService(PushServiceStandIn.class).create().get().onBind(new Intent()));

        // getRomTypes should give 6 | 0x80 = 134, which the cast turns into the byte -122. The low
        // bits name the platform, and the high bit says its token is not uploaded yet.
        ThirdPushManager manager = ThirdPushManager.getInstance();
        // the login's rom-type bitmask: the plugin is there, its token not yet uploaded
        assertEquals((byte) (ASUS | 0x80), manager.getRomTypes(app));

        manager.register(app, null);
        // The answer crosses threads and the main looper, so the loop alternates idle() with 10 ms
        // sleeps, up to 500 times (about five seconds), until a value is stored.
        for (int i = 0; i < 500 && TextUtils.isEmpty(PrefsHelper.getStoredValue(app)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the system service's answer reached the app's receiver, which kept the registration id
        String token = PrefsHelper.getStoredValue(app);
        assertFalse(TextUtils.isEmpty(token));

        // on connection the token is stored and uploaded (cmd 27); the server's ack marks it uploaded
        manager.onConnected(app);
        assertEquals(token, Sp.get(app, Key.ThirdPush_RegID(ASUS)));
        assertFalse(Sp.get(app, Key.ThirdPush_RegUpload(ASUS)));
        ThirdPushRegistry.PendingRequest upload = pendingUpload();
        assertNotNull(upload);
        // Acknowledging by requestId sets the upload flag. getRomTypes then drops the 0x80 bit and
        // returns 6.
        ThirdPushRegistry.getInstance().onSuccess(app, upload.requestId);
        assertTrue(Sp.get(app, Key.ThirdPush_RegUpload(ASUS)));
        assertEquals(ASUS, manager.getRomTypes(app));
        assertEquals(token, manager.getRegId(app));
    }

    @Test
    public void aFailedUploadIsSentAgainThreeTimesThenDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThirdPushRegistry registry = ThirdPushRegistry.getInstance();
        registry.register(app, ASUS, "token-to-upload");
        ThirdPushRegistry.PendingRequest upload = pendingUpload();
        // Each failure raises retryCount on the same PendingRequest object, which stays in the map
        // for failures 1 to 3.
        for (int i = 1; i <= 3; i++) {
            registry.onFailure(app, upload.requestId, 1);
            assertEquals(i, upload.retryCount);
        }
        // The fourth failure goes past the three retries, so the request is removed and
        // pendingUpload returns null.
        registry.onFailure(app, upload.requestId, 1);
        assertEquals(null, pendingUpload());
        // a rom type of 0 is no platform: nothing is sent
        registry.register(app, (byte) 0, "token");
        // The dropped upload never set the ASUS flag, and registering type 0 does not set it
        // either, so it stays false.
        assertFalse(Sp.get(app, Key.ThirdPush_RegUpload(ASUS)));
    }
}
