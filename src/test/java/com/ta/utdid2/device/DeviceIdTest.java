package com.ta.utdid2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.NoSuchAlgorithmException;

import analytics.tracker.UtdidManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void appsIdComesFromTheStacksAndIsEmptyWhileTheHmacInputsAreHidden() {
        Context app = RuntimeEnvironment.getApplication();
        UtdidManager.getInstance().init(app);
        // both stacks fail to generate (hidden HMAC algorithm name and key) and find nothing stored
        assertEquals("", UtdidManager.getInstance().getUtdid());
        assertFalse(UtdidManager.hasKnownFiles());
        assertNull(DeviceInfoCache.getDeviceInfo(app));
        assertEquals("", com.umeng.ut.utdid.UtdidManager.getInstance().getCachedUtdid());
    }

    @Test
    public void hmacOfANewIdFailsOnTheHiddenAlgorithmName() throws Exception {
        try {
            UtdidStore.computeHmac(new byte[14]);
            fail();
        } catch (NoSuchAlgorithmException expected) {
        }
    }
}
