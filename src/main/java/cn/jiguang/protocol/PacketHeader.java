/*
 * Decodes a fixed packet header big-endian into public fields: length, version, command, algorithm
 * at byte 4, a short request id and the uid, plus a session id when withSession is set. Without
 * the session id the layout spans 20 bytes, which is what PacketDecoder passes.
 */
package cn.jiguang.protocol;

import util.text.codec.StringDecoder;

import java.nio.ByteBuffer;

public class PacketHeader {
    private boolean withSession = false;
    public int length;
    public int version;

    public int command;
    public long requestId;
    public int sessionId;
    public long uid;

    public byte algorithm;

    public PacketHeader(boolean withSession, byte[] header) {
        // A header that is too short stops parsing silently, and fields not yet reached stay zero.
        try {
            this.withSession = withSession;
            ByteBuffer buffer = ByteBuffer.wrap(header);
            length = buffer.getShort();
            // the top bit is a flag, not part of the length
            length &= 0x7FFF;
            version = buffer.get();
            command = buffer.get();

            algorithm = buffer.get();

            // Skips byte 5 and bytes 6 to 9.
            buffer.get();
            buffer.getInt();

            // Only 16 bits of the request id are read, signed, into the long field.
            requestId = buffer.getShort();
            if (withSession) {
                sessionId = buffer.getInt();
            }
            uid = buffer.getLong();
        } catch (Throwable th) {
        }
    }

    @Override
    public String toString() {
        return StringDecoder.decode("") + this.length + StringDecoder.decode("") + this.version + StringDecoder.decode("") + this.command +
                StringDecoder.decode("") + this.requestId + (withSession ? StringDecoder.decode("") + this.sessionId : "") +
                StringDecoder.decode("") + this.uid;
    }
}
