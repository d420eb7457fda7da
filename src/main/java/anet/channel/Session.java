/*
 * Base of connections: it holds the context and the ConnInfo, whose host string is the key
 * SessionCenter pools it under. Subclasses send a request and return a handle to cancel it.
 */
package anet.channel;

import android.content.Context;

import anet.channel.entity.ConnInfo;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;

/**
 * A connection to one host that sends requests.
 */
public abstract class Session {
    protected final Context context;
    protected final ConnInfo connInfo;

    protected Session(Context context, ConnInfo connInfo) {
        this.context = context;
        this.connInfo = connInfo;
    }

    public abstract Cancelable request(Request request, RequestCb callback);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "|" + connInfo.host;
    }
}
