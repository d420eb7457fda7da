/*
 * Delivers one received chunk to a remote listener. When ResponseHandler.isFlagged is true for the
 * connection, chunks go into a ByteQueueStream held on the connection. That stream is created on
 * the first chunk. Otherwise each chunk is sent to the listener on its own as a FrameData.
 */
package app.ipc;

import android.os.RemoteException;

import anet.channel.bytes.ByteArray;

import app.net.quality.parcel.FrameData;
import app.net.quality.parcel.IRemoteService;
import app.remote.service.stream.ByteQueueStream;

/**
 * Delivers a received data chunk to the listener, either as a frame or through a stream.
 */
public class DataReceiveTask implements Runnable {
    public final ResponseHandler connection;
    public final int streamId;
    public final ByteArray data;
    public final int type;
    public final IRemoteService listener;

    public DataReceiveTask(ResponseHandler con, int streamId, ByteArray data, int type, IRemoteService listener) {
        this.connection = con;
        this.streamId = streamId;
        this.data = data;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (ResponseHandler.isFlagged(connection)) {
            try {
                // The first chunk creates, configures and fills the stream before it is handed to
                // the listener, so the listener is given a stream that already holds data.
                if (ResponseHandler.getResponse(connection) == null) {
                    ResponseHandler.setResponse(connection, new ByteQueueStream());
                    ResponseHandler.getResponse(connection).configure(ResponseHandler.getSession(connection), type);
                    ResponseHandler.getResponse(connection).enqueue(data);
                    listener.registerListener(ResponseHandler.getResponse(connection));
                } else {
                    ResponseHandler.getResponse(connection).enqueue(data);
                }
            } catch (Exception e) {
                // On any failure, the stream is closed if one exists; the chunk is dropped and no
                // error reaches the listener.
                if (ResponseHandler.getResponse(connection) != null) {
                    try {
                        ResponseHandler.getResponse(connection).close();
                    } catch (RemoteException ignore) {
                    }
                }
            }
        } else {
            // The frame length comes from getDataLength rather than from the buffer itself.
            FrameData mFrameData = new FrameData(streamId, data.getDataLength(), type, data.getBuffer());
            try {
                listener.start(mFrameData);
            } catch (RemoteException e) {
            }
        }
    }
}
