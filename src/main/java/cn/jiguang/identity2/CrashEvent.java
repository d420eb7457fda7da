/*
 * An immutable value set at construction. A random UUID and the current time are fixed per
 * instance, and the message, logger, release, level and count come from the caller.
 */
package cn.jiguang.identity2;

import java.util.Date;
import java.util.UUID;

/** One captured error event. */
public class CrashEvent {
    public enum Level { DEBUG, INFO, WARNING, ERROR, FATAL }

    private final UUID eventId = UUID.randomUUID();
    private final Date timestamp = new Date();
    private final Date receivedAt;
    private final String message;
    private final String logger;
    private final String release;
    private final Level level;
    private final int count;

    public CrashEvent(String message, String logger, String release, Level level, int count) {
        this.message = message;
        this.logger = logger;
        this.release = release;
        this.level = level;
        this.count = count;
        // receivedAt shares the timestamp object, so both getters return the same instant and the
        // same mutable Date.
        this.receivedAt = timestamp;
    }

    public UUID getEventId() { return eventId; }
    public Date getTimestamp() { return timestamp; }
    public Date getReceivedAt() { return receivedAt; }
    public String getMessage() { return message; }
    public String getLogger() { return logger; }
    public String getRelease() { return release; }
    public Level getLevel() { return level; }
    public int getCount() { return count; }
}
