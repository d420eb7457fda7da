/*
 * Wraps a protocol response whose body begins with a one-byte status code. The code is parsed
 * right after the superclass constructor stores the command, ids and body.
 */
package cn.jpush.android.lbs;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushResponse;

import guard.guard.strings.StringDecoder;

import java.nio.ByteBuffer;

public class ByteResponse extends JPushResponse {
    //错误码
    private int status = 0;

    public ByteResponse(int command, long rid, long requestId, ByteBuffer body) {
        super(command, rid, requestId, body);
        // Parsing in the constructor makes getStatus valid as soon as the object exists.
        this.parseBody();
    }

    public ByteResponse(JPushResponse response) {
        this(response.getCmd(), response.getRid(), response.rquestId, response.getBody());
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void parseBody() {
        try {
            //读取消息状态码
            if (null != body) {
                // get() reads one signed byte and advances the buffer; byte 0xFF gives status -1.
                // An empty buffer throws, the catch below logs it, and status stays 0.
                this.status = body.get();
                Logger.ww(StringDecoder.decode(""),StringDecoder.decode("") + this.status);
            }

        } catch (Throwable e) {
            Logger.ww(StringDecoder.decode(""),StringDecoder.decode(""));
        }

    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + this.status+ StringDecoder.decode("") + super.toString();
    }
}
