/*
 * Singleton, made on first use through Holder, whose obtain allocates a new empty ByteArray on
 * every call.
 */
package anet.channel.bytes;

/**
 * Hands out byte buffers of a requested size.
 */
public class ByteArrayProvider {
    public static class Holder {
        public static final ByteArrayProvider INSTANCE = new ByteArrayProvider();
    }

    public ByteArray obtain(int size) {
        return ByteArray.create(size);
    }
}
