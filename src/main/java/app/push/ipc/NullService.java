package app.push.ipc;

import android.os.IBinder;

/**
 * Do-nothing Service2 that has no Binder. Both send and register silently discard their arguments.
 */
public class NullService implements Service2 {

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void send(PushMessage message) {
    }

    @Override
    public void register(PushMessage message, Callback callback) {
    }
}
