/*
 * Checks the answers RegistrationHelper.registerToken gives before it binds any service. A
 * registration id already kept by PrefsHelper comes back with code 0, and an empty or 23-character
 * token is refused with INVALID_TOKEN. The callback adds each answer to results, so poll reads
 * them in the order given and returns null if none came.
 */
package cn.jpush.android.bind;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import cn.jpush.android.message2.PushPayload;
import cn.jpush.android.prefs.PrefsHelper;
import cn.jpush.android.registration.RegistrationHelper;
import cn.jpush.android.report.Codes;

@RunWith(RobolectricTestRunner.class)
public class PushServiceClientTest {

    /**
     * A capacity of 4 is more than the most answers one test produces, which is two.
     */
    private final BlockingQueue<PushPayload> results = new ArrayBlockingQueue<>(4);

    @Test
    public void aKeptRegistrationIdIsAnsweredAtOnceWithoutBindingTheService() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.setStoredValue(app, "kept-id");
        RegistrationHelper.registerToken(app, "0123456789abcdef01234567", results::add);
        PushPayload answer = results.poll();
        assertEquals(0, answer.code);
        assertEquals("kept-id", answer.getText());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tokensThatAreEmptyOrNot24CharactersLongAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        RegistrationHelper.registerToken(app, "", results::add);
        // This token has 23 characters, one short of the 24 accepted, so the length check alone
        // refuses it.
        RegistrationHelper.registerToken(app, "0123456789abcdef0123456", results::add);
        assertEquals(Codes.INVALID_TOKEN, results.poll().code);
        assertEquals(Codes.INVALID_TOKEN, results.poll().code);
        // No ServiceConnection was bound, so both refusals happened before any binding.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
