/*
 * Result of one httpPost, filled in by HttpUtils as the exchange proceeds.
 */
package cn.jiguang.net;

public class HttpResponse {
    private final String url;
    private int statusCode;
    private int responseCode;
    private String responseBody;

    public HttpResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** 0 when the exchange completed, -1 when it failed before an HTTP answer. */
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getResponseCode() {
        // The HTTP status (for example 200 or 404), or -1 when the exchange failed before a status
        // was read. It is 0 only before httpPost sets it.
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseBody() {
        // The decoded response text, or the exception's string on failure, or null when no stream
        // was read.
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
}
