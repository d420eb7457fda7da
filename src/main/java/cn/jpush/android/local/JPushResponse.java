/*
 * Holds a server response's command, two ids and raw body; parseBody is empty here, so only a
 * subclass reads the body.
 */
package cn.jpush.android.local;

import java.nio.ByteBuffer;

/** A response packet from the push server: command, ids and body; subclasses parse the body. */
public class JPushResponse {
    protected int cmd;
    protected long rid;
    /**
     * Public, so callers may read or set it directly as well as through getRquestId.
     */
    public long rquestId;
    protected ByteBuffer body;

    public JPushResponse(int cmd, long rid, long requestId, ByteBuffer body) {
        this.cmd = cmd;
        this.rid = rid;
        this.rquestId = requestId;
        this.body = body;
    }

    public int getCmd() {
        return cmd;
    }

    public long getRid() {
        return rid;
    }

    public long getRquestId() {
        return rquestId;
    }

    public ByteBuffer getBody() {
        return body;
    }

    /**
     * Does nothing here; a subclass overrides it to read its fields from body.
     */
    public void parseBody() {
    }

    @Override
    public String toString() {
        // The body is left out of the text.
        return "[cmd=" + cmd + ", rid=" + rid + ", requestId=" + rquestId + "]";
    }
}
