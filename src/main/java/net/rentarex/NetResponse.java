package net.rentarex;

import app.stats.RequestStats;

import java.util.List;
import java.util.Map;

public interface NetResponse {

    /**
     * get response scope
     *
     * @return
     */
    RequestStats getScope();

    /**
     * get statusCode
     *
     * @return
     */
    int getStatusCode();

    /**
     * get header list
     *
     * @return
     */
    Map<String, List<String>> getResponseHeaders();

    /**
     * get status text
     *
     * @return
     */
    String getStatusText();

    /**
     * get response bytes
     *
     * @return
     */
    byte[] getBody();

    /**
     * get error info.
     *
     * @return Returns Throwable if there is an error.
     */
    Throwable getError();
}
