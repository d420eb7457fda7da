/*
 * Wraps a remote IBinder as a client-side proxy. The constructor stores the binder and a
 * descriptor derived by SdkUtils, and getValue sends transaction code 1 with that descriptor as
 * the interface token. It reads one string back from the reply and falls back to an empty string
 * on any failure.
 */
package cn.jiguang.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import encrypted.strings.decoder.StringDecoder;

//service proxy 对象
public class ServiceProxy implements IInterface {

    private IBinder remote;
    // remote为对方提供的 IBinder 对象
    public ServiceProxy(IBinder remote) {
        this.remote = remote;
        // getValue writes this descriptor as the interface token, so the remote side checks it
        // before handling the call.
        this.descriptor = SdkUtils.decryptWithKey(StringDecoder.decode(""));
    }

    private String descriptor;

    /**
     * 向远端服务请求字符串
     *
     * @return 远端返回的字符串，失败时为空字符串
     */
    public String getValue() {
        String _retVal = "";
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            //写入接口描述符
            _data.writeInterfaceToken(descriptor);
            //传递参数并发起请求
            remote.transact(1, _data, _reply, 0);
            // readException rethrows any exception the service wrote into the reply, and the catch
            // below turns it into the empty-string result.
            _reply.readException();
            _retVal = _reply.readString();
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } finally {
            // Both parcels come from Parcel.obtain, so they are recycled on every path, including
            // failures.
            _reply.recycle();
            _data.recycle();
        }
        return _retVal;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
