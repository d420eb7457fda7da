/*
 * Wraps a UUID as an immutable value compared by its UUID; a null or omitted UUID becomes a random
 * one, and EMPTY is a shared fixed instance.
 */
package cn.jiguang.identity2;

import codec.codec.decoder.StringDecoder;

import java.util.UUID;

public final class UuidWrapper {

    private final UUID uuid;
    public static final UuidWrapper EMPTY = new UuidWrapper(new UUID(0L, 0L));

    public UuidWrapper() {
        this(null);
    }

    public UuidWrapper(UUID uuid) {
        // Null becomes a fresh random UUID, so uuid is never null and equals and hashCode need no
        // null checks.
        this.uuid = (uuid == null) ? UUID.randomUUID() : uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UuidWrapper that = (UuidWrapper) o;
        // compareTo returns 0 only when both 64-bit halves match, which stays consistent with
        // hashCode.
        return uuid.compareTo(that.uuid) == 0;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        // Removes every occurrence of the decoded substring from the standard UUID form.
        return uuid.toString().replace(StringDecoder.decode("Sg=="), "");
    }
}
