/*
 * Immutable pair of a code and a body. getStatusCode and getMessage are aliases that return the
 * same fields as getCode and getBody.
 */
package cn.jiguang.remote2;

public class HttpResult {
    private final int code;
    private final String body;

    public HttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return body;
    }
}
