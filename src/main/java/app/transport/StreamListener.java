package app.transport;

import anet.channel.bytes.ByteArray;

import app.net.quality.parcel.NetworkResponse;

import java.util.List;
import java.util.Map;

/**
 * The stream listener
 */
public interface StreamListener {

    /**
     * Called when the response code and headers have been received.
     *
     * @param statusCode the http status code
     * @param responseHeaders Response headers received.
     */
    void onResponseCode(int statusCode, Map<String, List<String>> responseHeaders);

    /**
     * Callback method that is called when a chunk of the response has been received.
     *
     * @param dataStreamId
     * @param fisrtData
     * @param data
     */
    void onData(int dataStreamId, int fisrtData, ByteArray data);

    /**
     * Called when the request has finished.
     *
     * @param response Network response of the finished request
     */
    void onFinish(NetworkResponse response);
}
