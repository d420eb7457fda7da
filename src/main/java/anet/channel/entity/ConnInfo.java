/*
 * Immutable connection description. A null session type becomes b, so type is never null.
 */
package anet.channel.entity;

/**
 * Connection info: scheme://host, the seq that asked for it and the session type.
 */
public class ConnInfo {
    public final String host;
    public final String seq;
    public final SessionType type;

    public ConnInfo(String host, String seq, SessionType type) {
        this.host = host;
        this.seq = seq;
        this.type = type == null ? SessionType.b : type;
    }
}
