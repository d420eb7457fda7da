/*
 * Parses an authentication reply body from a ByteBuffer positioned just after the header. A signed
 * 16-bit result code comes first, and only codes 0 and 1012 carry further fields. Any read that
 * runs past the buffer turns code into 10000 instead of throwing, so callers inspect code and the
 * public fields after construction.
 */
package cn.jiguang.protocol;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.log3.Logger2;

import util.text.codec.StringDecoder;

import java.nio.ByteBuffer;

public class AuthResponse {
    private final PacketHeader header;
    private String message;
    private ByteBuffer buffer;
    private int version;
    private String appKey;
    public int sessionId;
    public int code;
    public int status;
    public int serverTime;

    public AuthResponse(PacketHeader header, ByteBuffer buffer) {
        this.header = header;
        // With a null buffer parse never runs, so every field keeps its Java default, code and
        // status both 0.
        if (buffer != null) {
            this.buffer = buffer;
            parse();
        } else {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    private void parse() {
        try {
            this.code = buffer.getShort();
        } catch (Throwable th) {
            code = 10000;
        }
        // The code is read signed, so a wire value above 32767 arrives negative and skips this
        // log.
        if (code > 0) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + code);

        }
        ByteBuffer body = this.buffer;
        // Preset so status stays -1 when the code is non-zero or the trailing status byte is
        // absent.
        status = -1;
        switch (this.code) {
            case 0:
                try {
                    sessionId = body.getInt();
                    version = body.getShort();
                    message = PacketBuilder.readString(body);
                    serverTime = body.getInt();
                } catch (Throwable th2) {
                    code = 10000;
                }
                // The status byte is optional. It is read even if the fields above failed, from
                // wherever the buffer stopped, and a missing byte only logs a warning.
                try {
                    status = body.get();
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + status);
                    return;
                } catch (Throwable th3) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th3);
                    return;
                }
            case 1012:
                try {
                    appKey = PacketBuilder.readString(body);
                } catch (Throwable th4) {
                    code = 10000;
                }
                // Runs even when the read failed, in which case appKey is passed on as null.
                SdkConfig.handleConfigJson(JCoreManager.getAppContext(null), appKey);
                return;
            default:
                return;
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + this.code + StringDecoder.decode("") + this.sessionId + StringDecoder.decode("") + this.version + StringDecoder.decode("") + this.message + StringDecoder.decode("") + this.serverTime + StringDecoder.decode("") + this.status + StringDecoder.decode("") + this.appKey;
    }
}
