/*
 * Gets an identifier from a service in another package. It first starts that service with the
 * caller's package name, then binds to it and calls Proxy2 over the delivered binder.
 * onServiceConnected puts the binder into a one-slot queue, which fetchIdentifier polls for up to
 * two seconds. After a successful bind the connection is unbound in finally. Failures end in an
 * empty string, except that a poll timeout yields null through the proxy.
 */
package cn.jiguang.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import encrypted.strings.decoder.StringDecoder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServiceBinder {
  /**
   * Capacity is 1, so put waits while an earlier binder has not yet been polled.
   */
  public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);
  public String servicePackage = SdkUtils.decryptWithKey(StringDecoder.decode(""));
  public ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      try {
        binderQueue.put(service);
      } catch (Throwable th) {
        Logger2.warn(StringDecoder.decode(""),
            StringDecoder.decode("") + th.getMessage());
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };
  public Context context;

  public ServiceBinder(Context ctx) {
    context = ctx;
  }

  /**
   * Starts the service through an explicit component and action, with packageName and a true flag
   * as extras. A null result and any error are both only logged or ignored.
   */
  private void notifyService(String packageName) {
    Intent intent = new Intent();
    intent.setClassName(servicePackage, SdkUtils.decryptWithKey(
        StringDecoder.decode("")));
    intent.setAction(SdkUtils.decryptWithKey(StringDecoder.decode("")));
    intent.putExtra(SdkUtils.decryptWithKey(StringDecoder.decode("")),
        packageName);
    try {
      intent.putExtra(SdkUtils.decryptWithKey(StringDecoder.decode("")), true);
      ComponentName cn = context.startService(intent);
      if (cn != null) {
        return;
      }
    } catch (Throwable e) {
      Logger2.warn(StringDecoder.decode(""),
          StringDecoder.decode("") + e.getMessage());
    }
  }

  public String fetchIdentifier() {
    try {
      String packageName = context.getPackageName();
      notifyService(packageName);
      Intent intent = new Intent();
      intent.setClassName(servicePackage, SdkUtils.decryptWithKey(
          StringDecoder.decode("")));
      intent.setAction(SdkUtils.decryptWithKey(StringDecoder.decode("")));
      intent.putExtra(SdkUtils.decryptWithKey(StringDecoder.decode("")), packageName);
      // BIND_AUTO_CREATE creates the service if needed. If bindService returns false, nothing is
      // unbound and an empty string is returned.
      boolean boundCurr = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      if (boundCurr) {
        String id;
        try {
          // waits up to 2 s for onServiceConnected to deliver the binder
          IBinder iBinder = binderQueue.poll(2L, TimeUnit.SECONDS);
          // If the poll times out, iBinder is null; the proxy call then fails inside getIdentifier
          // and is caught there, so null is returned as id.
          final IdentifierInterface idBinder = new IdentifierInterface.Stub.Proxy2(iBinder);
          id = idBinder.getIdentifier();
          idBinder.isEnabled();
          return id;
        } catch (Throwable th) {
          Logger2.warn(StringDecoder.decode(""),
              StringDecoder.decode("") + th.getMessage());
        } finally {
          // Unbinding runs for every successful bind, including after a timeout or a failed call.
          context.unbindService(serviceConnection);
        }
      }
    } catch (Throwable e) {
      Logger2.warn(StringDecoder.decode(""),
          StringDecoder.decode("") + e.getMessage());
    }
    return "";
  }
}
