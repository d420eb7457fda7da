/*
 * Checks that SignatureBinder reads an id from a vendor service binder. It sends transaction 1,
 * and the reply carries a no-exception header followed by the id string, which getSignature
 * returns.
 */
package cn.jiguang.deviceinfo2;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import cn.jiguang.signature.SignatureBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void vendorServiceAnswerIsReadAsTheId() {
        // the vendor id service as the action id query binds it: call 1 answers no error, then the id
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Any other transaction code is refused, so the test passes only if
                // SignatureBinder uses code 1.
                if (code != 1) {
                    return false;
                }
                // The reply is laid out like a standard AIDL answer: the no-exception header
                // first, then the id.
                reply.writeNoException();
                reply.writeString("id-1");
                return true;
            }
        };
        assertEquals("id-1", new SignatureBinder(service).getSignature(RuntimeEnvironment.getApplication()));
    }
}
