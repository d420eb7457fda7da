package app.transport;

import anet.channel.request.Request;

import java.util.concurrent.Future;

/**
 * send request
 */
public interface RequestSender {

    /**
     * Submit a request
     */
    Future sendRequest(RequestSenderCallback requestSenderCallback);

    interface RequestSenderCallback {

        Request getRequest();

        StreamListener getCallback();

        /**
         * Sends the request.
         * @param request the request sent to network
         * @param callback callback to call
         * @return a Future represent the request state
         */
        Future send(Request request, StreamListener callback);
    }
}
