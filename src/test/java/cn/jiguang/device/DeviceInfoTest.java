/*
 * Checks the DeviceInfo fields that getInstance fills from Build and the application info, and
 * that the fields gated by the server's event rules stay null before any rules arrive.
 */
package cn.jiguang.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void profileHoldsTheBuildAndAppValuesAndNothingTheRulesHaveNotAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo info = DeviceInfo.getInstance(context);
        assertEquals(Build.DEVICE.trim(), info.device);
        // systemInfo is the trimmed release string with the SDK level appended directly, so
        // release "13" with SDK 33 gives "1333".
        assertEquals(Build.VERSION.RELEASE.trim() + Build.VERSION.SDK_INT, info.systemInfo);
        // targetSdkVersion is stored as a string, not an int.
        assertEquals("" + context.getApplicationInfo().targetSdkVersion, info.targetSdkVersion);
        assertEquals(0, info.flag);
        // model and Android id wait for the server's event rules
        assertNull(info.model);
        assertNull(info.simInfo);
    }
}
