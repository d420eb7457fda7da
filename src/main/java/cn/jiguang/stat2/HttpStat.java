/*
 * Records one HTTP exchange: recordRequest stores method, URL and request size and starts timing,
 * recordResponse stops timing and takes the status and response size, and buildJson adds these to
 * BaseStat's shared fields. The calls are expected in that order.
 */
package cn.jiguang.stat2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;

import guard.strings.decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpStat extends BaseStat {
    private String requestMethod;
    private String url;
    private int requestSize;
    private int responseSize;

    public HttpStat(Context context) {
        super(context, StringDecoder.decode(""));
    }

    public void recordRequest(HttpRequest request, boolean isResultEvent) {
        // The method string is chosen by isResultEvent.
        this.requestMethod = StringDecoder.decode(isResultEvent ? "" : "");
        int length;
        if (isResultEvent) {
            this.url = request.getUrl();
            length = request.getParas().length;
            this.requestSize = length;
        } else {
            // The URL is split on a separator; the part before it is kept as the URL and the byte
            // length of the part after it, if present, becomes the request size.
            String[] split = request.getUrl().split(StringDecoder.decode(""));
            String uri = split[0];
            this.url = uri;
            // Without a second part the request size keeps its previous value, 0 on first use.
            if (split.length > 1) {
                length = split[1].getBytes().length;
                this.requestSize = length;
            }
        }
        markStart();
    }

    public void recordResponse(HttpResponse response) {
        markEnd();
        setSentCount(response.getStatusCode());
        // Only a status code of -1 copies the response code into the net type field.
        if (response.getStatusCode() == -1) {
            setNetType(response.getResponseCode());
        }
        // A null or empty body leaves the response size unchanged.
        if (!TextUtils.isEmpty(response.getResponseBody())) {
            this.responseSize = response.getResponseBody().getBytes().length;
        }
    }

    @Override
    public JSONObject buildJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(StringDecoder.decode(""), this.requestMethod);
        jSONObject.put(StringDecoder.decode(""), this.url);
        jSONObject.put(StringDecoder.decode(""), this.requestSize);
        jSONObject.put(StringDecoder.decode(""), this.responseSize);
        return jSONObject;
    }
}
