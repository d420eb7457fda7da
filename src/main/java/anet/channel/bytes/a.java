package anet.channel.bytes;

/**
 * Hands out byte buffers of a requested size.
 */
public class a {
    public static class a_2 {
        public static final a a = new a();
    }

    public ByteArray a(int size) {
        return ByteArray.create(size);
    }
}
