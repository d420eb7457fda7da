/*
 * Posted ten seconds after each bind attempt; if the connection is still pending it clears
 * connecting and logs, so a later bind can start again.
 */
package app.remote.service.stream;

import anet.channel.util.ALog;

import codec.text.util.StringDecoder;

/**
 * @超时连接
 */
public final class ConnectTimeoutTask implements Runnable {

    @Override
    public void run() {
        if (RemoteServiceConnector.connecting) {
            RemoteServiceConnector.connecting = false;
            ALog.e(StringDecoder.decode(""),
                    StringDecoder.decode(""),
                    null);
        }
    }
}
