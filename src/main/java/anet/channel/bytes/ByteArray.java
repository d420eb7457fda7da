/*
 * Pairs a byte array with how many of its bytes hold data. Readers must use getDataLength, not the
 * array length, since create and wrap(data, length) can give a smaller length.
 */
package anet.channel.bytes;

/**
 * A byte buffer with the length of the data it holds.
 */
public class ByteArray {
    private final byte[] buffer;
    private int dataLength;

    private ByteArray(byte[] buffer, int dataLength) {
        this.buffer = buffer;
        this.dataLength = dataLength;
    }

    public static ByteArray create(int size) {
        return new ByteArray(new byte[size], 0);
    }

    public static ByteArray wrap(byte[] data) {
        // Keeps the given array itself, so a later change to it shows through.
        return new ByteArray(data, data.length);
    }

    public static ByteArray wrap(byte[] data, int length) {
        return new ByteArray(data, length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void recycle() {
        dataLength = 0;
    }
}
