package cn.jiguang.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscation.strings.decoder.StringDecoder;

/** Client side of a vendor id service: asks it for one string. */
public class ServiceStringProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    public ServiceStringProxy(IBinder remote) {
        this.remote = remote;
        this.descriptor = SdkUtils.decryptWithKey(StringDecoder.decode(""));
    }

    /** The service's answer, or an empty string when the call fails. */
    public String getServiceString() {
        String result = "";
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            remote.transact(1, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
