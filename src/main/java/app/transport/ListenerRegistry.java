/*
 * Keeps a process-wide list of RequestSender instances in a static copy-on-write list without
 * duplicates. It supports membership checks, indexed reads, registration and removal. Both
 * registration and removal log the list contents.
 */
package app.transport;

import anet.channel.util.ALog;

import java.util.concurrent.CopyOnWriteArrayList;

import codec.text.decode.StringDecoder;

public class ListenerRegistry {

    private ListenerRegistry() {}

    /**
     * Copy-on-write lets readers index and iterate without locking, while each write copies the
     * array.
     */
    private static final CopyOnWriteArrayList<RequestSender> listeners = new CopyOnWriteArrayList<RequestSender>();

    public static boolean isRegistered(RequestSender listener) {
        return listeners.contains(listener);
    }

    public static int getCount() {
        return listeners.size();
    }

    public static RequestSender get(int position) {
        return listeners.get(position);
    }

    public static void unregister(RequestSender listener) {
        listeners.remove(listener);
        ALog.i(StringDecoder.decode(""),
                StringDecoder.decode(""), null,
                StringDecoder.decode(""), listeners.toString());
    }

    public static void register(RequestSender listener) {
        // Registering a sender that is already present does nothing and logs nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            ALog.i(StringDecoder.decode(""),
                    StringDecoder.decode(""), null,
                    StringDecoder.decode(""), listeners.toString());
        }
    }

}
