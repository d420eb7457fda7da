/*
 * One-shot ServiceConnection that ServiceStarter uses when it binds instead of starting a service.
 * Once connected, it wraps the held Intent in a Message, sends it through a Messenger, unbinds and
 * reports success; on disconnect it unbinds and reports failure with code errorBase - 3. Reports
 * are sent only when the connected component is in the caller's own package.
 */
package com.taobao.accs.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.ErrorReporter;
import com.taobao.accs.utl.UtilityImpl;

import strings.runtime.decoder.StringDecoder;

public class ServiceBinder implements ServiceConnection {

    public final Intent intent;
    public final Context appContext;
    public final Context context;
    /**
     * Offset for the disconnect failure code; ServiceStarter passes 0, so a disconnect reports -3.
     */
    public final int errorBase;

    public ServiceBinder(Intent intent, Context appContext, Context context, int errorBase) {
        this.intent = intent;
        this.appContext = appContext;
        this.context = context;
        this.errorBase = errorBase;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ALog.d(ServiceStarter.TAG, StringDecoder.decode(""), StringDecoder.decode(""), name.toString());
        try {
            Messenger mgr = new Messenger(service);
            Message msg = new Message();
            // The original intent travels as a parcelable in the message's data bundle under a
            // decoded key.
            msg.getData().putParcelable(StringDecoder.decode(""), this.intent);
            mgr.send(msg);
        } catch (Throwable e) {
            ALog.e(ServiceStarter.TAG, StringDecoder.decode(""), e);
        } finally {
            // Unbinding in finally releases the connection whether or not the send succeeded;
            // errors are ignored, for example when the binding is already gone.
            try {
                this.appContext.unbindService(this);
            } catch (Throwable e) {
                // ignored
            }
            // Success is reported even if the send threw, since this runs in finally.
            if (this.context.getPackageName().equals(name.getPackageName())) {
                ErrorReporter.reportSuccess(StringDecoder.decode(""), StringDecoder.decode(""), name.getClassName());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ALog.d(ServiceStarter.TAG, StringDecoder.decode(""), StringDecoder.decode(""), name.toString());
        try {
            this.appContext.unbindService(this);
        } catch (Throwable e) {
            // ignored
        }
        // Same package check as on connect, so disconnects of other packages' services are only
        // logged.
        if (context.getPackageName().equals(name.getPackageName())) {
            ErrorReporter.reportFailure(StringDecoder.decode(""), StringDecoder.decode(""), name.getClassName(),
                        UtilityImpl.int2String(this.errorBase - 3), StringDecoder.decode(""));
        }
    }
}
