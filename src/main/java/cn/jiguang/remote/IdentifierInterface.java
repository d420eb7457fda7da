/*
 * Declares a two-call Binder interface and a client, Proxy2, that marshals both calls by hand over
 * an IBinder. Each proxy call writes a decoded interface token, sends a fixed transaction code,
 * rethrows any remote exception through readException, and then reads the reply. Stub is abstract
 * and holds only the nested proxy.
 */
package cn.jiguang.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import encrypted.strings.decoder.StringDecoder;

public interface IdentifierInterface extends IInterface {
  String getIdentifier();

  boolean isEnabled();

  public static abstract class Stub extends Binder implements IdentifierInterface {
    public static class Proxy2 implements IdentifierInterface {
      private IBinder remote;

      public Proxy2(IBinder binder) {
        remote = binder;
      }

      /**
       * Sends transaction code 3 and returns the reply string. On any error, including a remote
       * exception, it logs and returns null, and this is also the case when remote is null.
       */
      @Override
      public String getIdentifier() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(SdkUtils.decryptWithKey(StringDecoder.decode("")));
          remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readString();
        } catch (Throwable e) {
          Logger2.warn(StringDecoder.decode(""),
              StringDecoder.decode("") + e.getMessage());
        } finally {
          // Both parcels are recycled in finally on every path, so neither may be used after the
          // method returns.
          reply.recycle();
          data.recycle();
        }
        return null;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      /**
       * Sends transaction code 1 and treats any nonzero int in the reply as true; a failure leaves
       * the result false.
       */
      @Override
      public boolean isEnabled() {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(SdkUtils.decryptWithKey(StringDecoder.decode("")));
          remote.transact(1, data, reply, 0);
          reply.readException();
          result = (reply.readInt() != 0);
        } catch (Throwable e) {
          Logger2.warn(StringDecoder.decode(""),
              StringDecoder.decode("") + e.getMessage());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }
  }
}
