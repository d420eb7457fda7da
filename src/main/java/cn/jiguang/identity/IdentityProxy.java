/*
 * Wraps a remote IBinder to read one string from a bound service: fetchValue writes the interface
 * token from descriptor, runs transaction code 1 and reads the reply string, returning "" for a
 * null context or any failure.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscation.strings.runtime.StringDecoder;

public class IdentityProxy implements IInterface {

    private IBinder remote;
    private String descriptor;

    public IdentityProxy(IBinder remote){
        this.remote = remote;
        this.descriptor = SdkUtils.decryptWithKey(StringDecoder.decode(""));
    }


    public String fetchValue(Context context){
        if(context == null){
            return "";
        }

        Parcel _data;
        Parcel _reply;
        String result = "";
        _data = Parcel.obtain();
        _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(descriptor);
            // Flags 0 make this a blocking call; readException rethrows a remote failure, which
            // the catch turns into the empty default result.
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
            result = _reply.readString();
        } catch (Throwable throwable) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + throwable.getMessage());
        } finally {
            // Both parcels are recycled on every path, including failures.
            _reply.recycle();
            _data.recycle();
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

}
