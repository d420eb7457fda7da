/*
 * Parses a sync reply body that follows the header. A signed 16-bit code comes first, then fields
 * that depend on it: a timestamp with alias and tag for 0, an error string for 1007, and an app
 * key for 1012. Failed reads set code to 10000 instead of throwing, so callers check code before
 * using alias or tag.
 */
package cn.jiguang.protocol;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.config5.SdkConfig;
import cn.jiguang.log3.Logger2;

import util.text.codec.StringDecoder;

import java.nio.ByteBuffer;

public class SyncResponse {
    private final PacketHeader header;
    private ByteBuffer buffer;
    private String appKey;
    private String error;
    public String alias;
    public int code;
    public long timestamp;
    public String extra;
    public String tag;

    public SyncResponse(PacketHeader header, ByteBuffer buffer) {
        this.header = header;
        // A null buffer skips parsing, leaving code 0 and the string fields null.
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
        if (code > 0) {
            Logger2.error(StringDecoder.decode(""), StringDecoder.decode("") + code);
        }
        ByteBuffer body = this.buffer;
        switch (this.code) {
            case 0:
                try {
                    timestamp = body.getLong();
                    alias = PacketBuilder.readString(body);
                    tag = PacketBuilder.readString(body);
                    // A failure on any of the three reads sets code to 10000, though fields read
                    // before it keep their values.
                    return;
                } catch (Throwable th2) {
                    code = 10000;
                    return;
                }
            case 1007:
                try {
                    error = PacketBuilder.readString(body);
                    return;
                } catch (Throwable th4) {
                    code = 10000;
                    return;
                }
            case 1012:
                try {
                    appKey = PacketBuilder.readString(body);
                } catch (Throwable th3) {
                    code = 10000;
                }
                // Called even if the app key read failed, in which case appKey is passed on as
                // null.
                SdkConfig.handleConfigJson(JCoreManager.getAppContext(null), appKey);
                return;
            // Other codes carry no further fields. That includes the 10000 set above when the code
            // itself could not be read.
            default:
                return;
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + this.code + StringDecoder.decode("") + this.timestamp + StringDecoder.decode("") + this.alias + StringDecoder.decode("") + this.tag + StringDecoder.decode("") + this.extra + StringDecoder.decode("") + this.appKey;
    }
}
