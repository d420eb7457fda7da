/*
 * Sends and receives bytes over a non-blocking SocketChannel, using polling loops instead of
 * blocking calls. connect opens the channel, polls finishConnect for up to 3000 ms, then registers
 * the channel with a selector for reads. send checks the payload size and has writeBytes push the
 * array out, retrying until the channel has accepted all of it. receive first tries data already
 * buffered, then selects and reads into a fixed staging buffer, copying each chunk into the
 * inherited target buffer until the expected size is reached. Failures are reported as numeric
 * codes or CodedException, and most of them close the connection.
 */
package cn.jiguang.socket;

import cn.jiguang.log3.Logger2;
import cn.jiguang.dispatch.CodedException;
import cn.jiguang.util2.GeneralUtils;

import obfuscation.strings.decoder.StringDecoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class NioSocketConnection extends AbstractConnection {

    /**
     * Exclusive upper bound on outgoing payload length enforced by send.
     */
    private final int maxSize;
    /**
     * Staging buffer of 8192 bytes for each channel read; its whole content is moved into
     * targetBuffer after every read.
     */
    private ByteBuffer readBuffer;

    public NioSocketConnection(int maxSize, int expectedSize) {
        this.maxSize = maxSize;
        readBuffer = ByteBuffer.allocate(8192);
        // receive keeps reading until receivedBytes reaches this value, then asks availableBytes
        // how much to hand back.
        this.expectedSize = expectedSize;
    }

    /**
     * Returns true only after the whole array has been accepted by the channel; any exception
     * closes the connection and returns false.
     */
    private boolean writeBytes(byte[] data) {
        try {
            if (!isConnected()) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            if (null == data || data.length <= 0) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int bytes = socketChannel.write(buffer);
            // the channel is non-blocking: write the rest as the send buffer frees
            while (bytes >= 0 && buffer.hasRemaining()) {
                Thread.sleep(10);
                bytes = socketChannel.write(buffer);
            }
            // bytes now holds the count from the last write, not the total written.
            if (bytes > 0) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + bytes);
            } else if (bytes < 0) {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + bytes);
                return false;
            }
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            close();
            return false;
        }
        return true;
    }

    @Override
    public synchronized int connect(String host, int port) {
        super.connect(host, port);
        try {
            socketChannel = SocketChannel.open();
            selector = Selector.open();
            // Non-blocking mode makes connect return at once, so the loop below must poll
            // finishConnect.
            socketChannel.configureBlocking(false);

            final InetSocketAddress address = new InetSocketAddress(host, port);
            socketChannel.connect(address);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            long time = System.currentTimeMillis();
            // The loop polls every 10 ms. A cleared running flag returns -991 without closing the
            // channel, while more than 3000 ms elapsed closes it and returns -994.
            while (!socketChannel.finishConnect()) {
                if (!running) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    return -991;
                }
                Thread.sleep(10);
                if (System.currentTimeMillis() - time > 3000) {
                    close();
                    return -994;
                }
            }
            if (!running) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return -991;
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            // Only read readiness is registered; receive relies on this selector.
            socketChannel.register(selector, SelectionKey.OP_READ);
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            close();
            // A SocketTimeoutException maps to -994; every other failure maps to -1000. The
            // channel is closed first in both cases.
            if (e instanceof SocketTimeoutException) {
                return -994;
            } else {
                return -1000;
            }
        }
        return 0;
    }

    @Override
    public int send(byte[] bytes) {
        if (bytes == null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
            return 103;
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + bytes.length);
        // The check is inclusive: with maxSize 4096, a 4096-byte payload is rejected with 6026.
        if (bytes.length >= maxSize) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + maxSize);
            return 6026;
        }
        // A write failure is reported with the same code, 103, as a null payload.
        return writeBytes(bytes) ? 0 : 103;
    }

    @Override
    public ByteBuffer receive(int timeout) throws CodedException {
        int maxAvaliable;
        int validBytes;
        try {
            if (!isConnected()) throw new CodedException(-991, StringDecoder.decode(""));
            // Bytes held from earlier reads may already make up a result. If readFromBuffer
            // returns null, the method falls through to the network.
            int avaliable = availableBytes();
            if (avaliable > 0) {
                ByteBuffer data = readFromBuffer(avaliable);
                if (data != null) {
                    return data;
                }
            }

            // Serves as both a cap on how much to read and a marker showing that expectedSize was
            // never reached.
            maxAvaliable = 1024 * 1024; // default 1M
            validBytes = 0;
            while (isConnected()) {
                // The loop ends once receivedBytes reaches maxAvaliable, or when the connection
                // drops.
                if (receivedBytes < maxAvaliable) {
                    int readyChannels = 0;
                    // With a positive timeout, an empty select is an error (-994); with no
                    // timeout, select blocks and the loop simply retries.
                    if (timeout > 0) {
                        readyChannels = selector.select(timeout);
                    } else {
                        readyChannels = selector.select();
                    }
                    if (readyChannels == 0) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + readyChannels + StringDecoder.decode("") + timeout);
                        if (timeout > 0) {
                            throw new CodedException(-994, StringDecoder.decode(""));
                        } else {
                            continue;
                        }
                    }
                    final Set<SelectionKey> keys = selector.selectedKeys();
                    final Iterator<SelectionKey> it = keys.iterator();
                    while (it.hasNext()) {
                        final SelectionKey ky = it.next();
                        final SocketChannel sc = (SocketChannel) ky.channel();
                        if (ky.isReadable()) {
                            int bytes = sc.read(readBuffer);
                            if (bytes >= 0) {
                                ((Buffer) readBuffer).flip();
                                // After flip, limit equals every byte waiting in readBuffer,
                                // including any left over from an earlier read.
                                validBytes = readBuffer.limit();
                                // The whole chunk must fit in targetBuffer, otherwise -996 is
                                // thrown rather than copying part of it.
                                if (targetBuffer.remaining() >= validBytes) {
                                    targetBuffer.put(readBuffer);
                                    receivedBytes += validBytes;
                                    // put consumed everything, so compact resets the position to
                                    // 0, ready for the next read.
                                    readBuffer.compact();
                                    if (receivedBytes < expectedSize) {
                                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + receivedBytes + StringDecoder.decode("") + validBytes + StringDecoder.decode("") + bytes);
                                    } else {
                                        // For example, with expectedSize 20, reads of 12 and then
                                        // 10 bytes bring receivedBytes to 22. The loop then stops
                                        // once 22 is at least the value availableBytes returns.
                                        maxAvaliable = availableBytes();
                                    }
                                } else {
                                    throw new CodedException(-996, StringDecoder.decode("") + targetBuffer.remaining() + StringDecoder.decode("") + validBytes);
                                }
                            } else {
                                // A negative count means the peer closed the stream.
                                throw new CodedException(-996, StringDecoder.decode("") + bytes);
                            }
                        } else if (ky.isWritable()) {
                            // Do nothing
                        }
                        // Selected keys stay in the set until removed, so this prevents the same
                        // key from being handled again after the next select.
                        it.remove();
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
            // Low-level failures are converted to codes; a CodedException thrown above passes
            // through unchanged.
            if (e instanceof SocketTimeoutException) {
                throw new CodedException(-994, e.getMessage());
            } else if (e instanceof CodedException) {
                throw (CodedException) e;
            } else {
                throw new CodedException(-997, e.getMessage());
            }
        }
        // The sentinel is unchanged when the loop ended by disconnect, or after reading 1 MiB,
        // without ever reaching expectedSize.
        if (maxAvaliable == 1024 * 1024) {
            throw new CodedException(-997, StringDecoder.decode(""));
        }
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + validBytes + StringDecoder.decode("") + receivedBytes + StringDecoder.decode("") + maxAvaliable);
        // Returns what readFromBuffer yields for maxAvaliable bytes; a null result becomes -1001.
        ByteBuffer data = readFromBuffer(maxAvaliable);
        if (data != null) return data;
        else throw new CodedException(-1001, StringDecoder.decode(""));
    }

    @Override
    public void close() {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        // The base class is closed first, then the selector (its IOException is ignored), then the
        // channel.
        super.close();
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
            }
        }
        GeneralUtils.closeQuietly(socketChannel);
        // The field is cleared so that the next connect opens a fresh channel.
        socketChannel = null;
    }
}
