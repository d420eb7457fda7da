/*
 * Forwards a response status code and its headers to a remote listener as a runnable task,
 * wrapping both in a ResponseHeaders; the status code is passed both directly and inside that
 * object.
 */
package app.ipc;

import android.os.RemoteException;

import app.net.quality.parcel.IRemoteService;
import app.net.quality.parcel.ResponseHeaders;

import java.util.Map;

public class ResponseHeadersNotifier implements Runnable {
    public final ResponseHandler connection;
    public final IRemoteService listener;
    public final int statusCode;
    public final Map headers;

    public ResponseHeadersNotifier(ResponseHandler con, IRemoteService listener, int statusCode, Map headers) {
        this.connection = con;
        this.listener = listener;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    @Override
    public void run() {
        try {
            // A failed remote call is swallowed, so the headers are then lost.
            listener.submit(statusCode, new ResponseHeaders(statusCode, headers));
        } catch (RemoteException ignore) {
        }
    }
}
