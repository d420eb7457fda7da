/*
 * Bound Android service: each onBind builds two IRemoteQualityService stubs from the application
 * context, then returns the binder held in the binder field only when the intent action is the
 * DataStream class name. The static accessors hand those stubs to other code and return null until
 * a first bind has happened.
 */
package app.net.quality.parcel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anet.channel.util.ALog;

import codec.text.util.StringDecoder;
import net.rentarex.init.InitConfig;
import net.rentarex.channel.SecondaryConfig;

public class ReaderService extends android.app.Service {
    private IRemoteQualityService.Stub cacheReader = null;
    private IRemoteQualityService.Stub localReader = null;
    private Context appContext;

    public DataStream.BinderStub binder = new RemoteServiceDelegate(this);

    public static IRemoteQualityService.Stub getLocalReader(ReaderService readerService) {
        return readerService.localReader;
    }

    public static IRemoteQualityService.Stub getCacheReader(ReaderService readerService) {
        return readerService.cacheReader;
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.appContext = this.getApplicationContext();
        if (ALog.isPrintLog(2)) {
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode("") + intent.getAction(), null);
        }

        // Both stubs are recreated on every bind, replacing the previous pair.
        this.localReader = new SecondaryConfig(this.appContext);
        this.cacheReader = new InitConfig(this.appContext);

        // A missing or different action returns null, so that bind gets no interface.
        if (DataStream.class.getName().equals(intent.getAction())) {
            return this.binder;
        }
        return null;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY; // Does not support restart
    }
}
