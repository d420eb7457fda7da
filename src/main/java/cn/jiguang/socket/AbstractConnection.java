/*
 * Keeps one connection's endpoint and a receive buffer, and splits the buffered bytes into
 * length-prefixed packets. Subclasses send and fill the buffer, then call availableBytes to learn
 * a packet's length and readFromBuffer to take it off. Both rely on the unread bytes starting at
 * index 0.
 */
package cn.jiguang.socket;

import cn.jiguang.dispatch.CodedException;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Base of the SDK's stream connections: keeps the received bytes and cuts them into packets.
 * A packet starts with a 2-byte big-endian length (top bit is a flag) that counts the whole packet.
 */
public abstract class AbstractConnection implements Closeable {
    public String host;
    public int port;
    /** IP version of the connected address (4 or 6), a label for the request statistics. */
    public int tag;

    protected SocketChannel socketChannel;
    protected Selector selector;
    protected volatile boolean running;
    protected int receivedBytes;
    protected ByteBuffer targetBuffer;
    /** Bytes needed before the packet length can be read. */
    protected int expectedSize;

    public int connect(String host, int port) {
        this.host = host;
        this.port = port;
        this.tag = host != null && host.contains(":") ? 6 : 4;
        // 64 KiB is more than the largest packet a 15-bit length can state (32767 bytes).
        this.targetBuffer = ByteBuffer.allocate(64 * 1024);
        this.receivedBytes = 0;
        this.running = true;
        return 0;
    }

    public boolean isConnected() {
        return running && socketChannel != null && socketChannel.isConnected();
    }

    /** Length of the first complete-header packet in the buffer, or 0 while its header is incomplete. */
    public int availableBytes() {
        // The max with 2 means the two length bytes must be present even when expectedSize is 0.
        if (targetBuffer == null || receivedBytes < Math.max(2, expectedSize)) {
            return 0;
        }
        // Absolute read at index 0, which works because readFromBuffer compacts after each take;
        // header bytes 0x80 0x10 give 0x8010 & 0x7FFF = 16.
        return targetBuffer.getShort(0) & 0x7FFF;
    }

    /** Takes {@code size} bytes off the front of the buffer, or null while fewer have arrived. */
    public ByteBuffer readFromBuffer(int size) {
        if (size <= 0 || targetBuffer == null || receivedBytes < size) {
            return null;
        }
        byte[] data = new byte[size];
        // flip exposes the bytes written so far, get takes the first size of them, and compact
        // moves the rest to index 0 and readies the buffer for more writes.
        targetBuffer.flip();
        targetBuffer.get(data);
        targetBuffer.compact();
        receivedBytes -= size;
        return ByteBuffer.wrap(data);
    }

    public abstract int send(byte[] data);

    public abstract ByteBuffer receive(int timeout) throws CodedException;

    /** Waits without a time limit for the next packet. */
    public ByteBuffer receivePacket() throws CodedException {
        return receive(0);
    }

    public ByteBuffer read() throws CodedException {
        return receive(0);
    }

    @Override
    public void close() {
        // Only clears the flag, after which isConnected reports false.
        running = false;
    }
}
