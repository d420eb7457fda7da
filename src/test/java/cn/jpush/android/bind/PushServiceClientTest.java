package cn.jpush.android.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.push.service.PushServiceStandIn;
import cn.jpush.android.message2.PushPayload;
import cn.jpush.android.registration.RegistrationHelper;
import cn.jpush.android.report.Codes;
import cn.jpush.android.report.PushReporter;

@RunWith(RobolectricTestRunner.class)
public class PushServiceClientTest {

    private final BlockingQueue<PushPayload> results = new ArrayBlockingQueue<>(4);

    private PushPayload await() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // the binding is delivered on the main looper while the client waits on its own thread
            shadowOf(Looper.getMainLooper()).idle();
            PushPayload payload = results.poll(10, TimeUnit.MILLISECONDS);
            if (payload != null) {
                return payload;
            }
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void registerTokenBindsTheServiceAndHandsItsAnswerToTheAppReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushReporter.appContext = app; // the client keeps the first app it met
        // the system push service: its package declares the service the client looks for
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PushReporter.servicePackage;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg.packageName;
        service.name = ""; // the client's hidden service name, as the stand-in decoders give it
        pkg.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(pkg.packageName, PushServiceStandIn.class.getName()),
                Robolectric.buildService(PushServiceStandIn.class).create().get().onBind(new Intent()));

        String token = "0123456789abcdef01234567";
        RegistrationHelper.registerToken(app, token, results::add);
        PushPayload first = await();
        assertEquals(0, first.code);
        assertEquals(32, first.getText().length());
        assertEquals("cn.jiguang.push.asus.PushMessageReceiver", PushReporter.getReceiverName(app));

        // the registration id is kept: the next registration answers at once
        RegistrationHelper.registerToken(app, token, results::add);
        PushPayload second = results.poll();
        assertNotNull(second);
        assertEquals(first.getText(), second.getText());
        assertFalse(BaseServiceClient.connecting.get());
    }

    @Test
    public void tokensThatAreEmptyOrNot24CharactersLongAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        RegistrationHelper.registerToken(app, "", results::add);
        RegistrationHelper.registerToken(app, "0123456789abcdef0123456", results::add);
        assertEquals(Codes.INVALID_TOKEN, results.poll().code);
        assertEquals(Codes.INVALID_TOKEN, results.poll().code);
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
