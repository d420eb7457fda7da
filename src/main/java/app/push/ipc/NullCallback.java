package app.push.ipc;

import android.os.IBinder;

/**
 * No-op Callback that has no Binder and ignores every message passed to call.
 */
public class NullCallback implements Callback {
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void call(PushMessage message) {
    }
}
