/*
 * Blocking byte stream fed by enqueue and drained by the read, readByte and skip calls over
 * binder. Chunks stay in one list in arrival order: readIndex points at the current chunk and
 * readOffset into it, and each consumed chunk is recycled and its slot overwritten with the shared
 * end marker, so the list only grows until close. A reader with no chunk beyond readIndex waits on
 * notEmpty up to timeoutMs, and markEnd appends the marker to signal end of data. One reentrant
 * lock guards all of this state.
 */
package app.remote.service.stream;

import android.os.RemoteException;

import anet.channel.bytes.ByteArray;

import codec.text.util.StringDecoder;
import app.net.quality.parcel.ResponseStream;
import app.ipc.RequestSession;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @字节流
 */
public class ByteQueueStream extends ResponseStream.ResponseStreamStub {
    /** 日志 */
    private static final String TAG = StringDecoder.decode("");
    /** 结尾标识 */
    private static final ByteArray EOF_MARKER = ByteArray.create(0);
    /** 是否关闭 */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /** 数据块 */
    private LinkedList<ByteArray> buffers = new LinkedList<>();
    /** 理论总长度 */
    private int totalLength;
    /** 读取序号 */
    private int readIndex;
    /** 读取位置 */
    private int readOffset;
    /** ms */
    private int timeoutMs = 10000;
    /** 请求序号 */
    private String sourceName = "";

    /**
     * @同步锁
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * @data can be read
     */
    public final Condition notEmpty = lock.newCondition();

    @Override
    public int available() throws RemoteException {
        if (closed.get()) {
            throw new RuntimeException(StringDecoder.decode(""));
        }

        lock.lock();
        try {
            int remaining = 0;
            // avoid going through all the remains
            if (readIndex == buffers.size()) {
                return 0;
            }

            // Sums every chunk from the current one on and subtracts what was already taken from
            // the current chunk; with chunks of 4 and 6 bytes and readOffset 1 this gives 9.
            ListIterator<ByteArray> itr = buffers.listIterator(readIndex);
            while (itr.hasNext()) {
                ByteArray byteArray = itr.next();
                int dataLength = byteArray.getDataLength();
                remaining += dataLength;
            }
            return remaining - readOffset;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() throws RemoteException {
        if (closed.compareAndSet(false, true)) {
            lock.lock();
            try {
                // The marker is shared by every instance and every consumed slot, so it is skipped
                // rather than recycled.
                for (ByteArray byteArray : buffers) {
                    if (byteArray != EOF_MARKER) {
                        byteArray.recycle();
                    }
                }
                buffers.clear();

                buffers = null;
                // Negative positions and a null list leave nothing usable; the closed flag makes
                // later reads throw before touching them.
                readIndex = -1;
                readOffset = -1;
                totalLength = 0;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * @IPC通信配置流数据
     * @param session 请求会话
     * @param estimatedTotal 理论总长度
     */
    public void configure(RequestSession session, int estimatedTotal) {
        this.totalLength = estimatedTotal;
        this.sourceName = session.seq;
        this.timeoutMs = session.readTimeout;
    }
    /**
     * @流 数据推送
     */
    public void enqueue(ByteArray value) {
        if (closed.get()) {
            return;
        }

        lock.lock();
        try {
            buffers.add(value);
            // Wakes one waiting reader now that a chunk exists past readIndex.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int read(byte[] destination, int offset, int length) throws RemoteException {
        if (closed.get()) {
            throw new RuntimeException(StringDecoder.decode(""));
        }

        Objects.requireNonNull(destination);
        if (offset < 0 || length < 0 || (length + offset) > destination.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        lock.lock();
        try {
            final int endIndex = offset + length;
            int currentOffset = offset;

            while (currentOffset < endIndex) {
                if (readIndex == buffers.size()) {
                    // Times out after timeoutMs without new data: the stream is closed and the
                    // read fails instead of returning a partial count.
                    if (!notEmpty.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                        close();
                        throw new RuntimeException(StringDecoder.decode(""));
                    }
                }

                ByteArray byteArray = buffers.get(readIndex);

                // Reaching the end marker stops the copy and returns what was gathered so far.
                if (byteArray == EOF_MARKER) {
                    break;
                }
                int dataLength = byteArray.getDataLength();
                int byteArrayRemaining = dataLength - readOffset;
                int destRemaining = endIndex - currentOffset;

                // Example: chunks of 5 and 8 bytes, readOffset 0, length 10: the first chunk is
                // copied whole and recycled, then 5 bytes of the second set readOffset to 5,
                // returning 10. A chunk drained exactly takes the else branch and is only recycled
                // on the next call.
                if (byteArrayRemaining < destRemaining) {
                    System.arraycopy(byteArray.getBuffer(), readOffset, destination, currentOffset, byteArrayRemaining);
                    currentOffset += byteArrayRemaining;
                    recycleHead();

                    readIndex++;
                    readOffset = 0;
                } else {
                    System.arraycopy(byteArray.getBuffer(), readOffset, destination, currentOffset, destRemaining);
                    readOffset += destRemaining;
                    currentOffset += destRemaining;
                }
            }

            int read = currentOffset - offset;
            // -1 means nothing was copied, which happens at the end marker and also for a zero
            // length request.
            return (read > 0) ? read : -1;
        } catch (InterruptedException e) {
            close();
            throw new RuntimeException(StringDecoder.decode(""));
        } finally {
            lock.unlock();
        }
    }


    //    @throws RuntimeException Data not obtained, IO abnormal
    @Override
    public int read(byte[] destination) throws RemoteException {
        return read(destination, 0, destination.length);
    }

    @Override
    public int readByte() throws RemoteException {
        if (closed.get()) {
            throw new RuntimeException(StringDecoder.decode(""));
        }

        lock.lock();
        try {
            while (true) {
                if (readIndex == buffers.size()) {
                    if (!notEmpty.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                        close();
                        throw new RuntimeException(StringDecoder.decode(""));
                    }
                }

                ByteArray byteArray = buffers.get(readIndex);
                if (byteArray == EOF_MARKER) {
                    return -1;
                }

                int dataLength = byteArray.getDataLength();
                if (readOffset < dataLength) {
                    // Masking maps the byte to 0..255, leaving -1 free to mean end of stream.
                    return byteArray.getBuffer()[readOffset++] & 0xFF;
                } else {
                    // An exhausted chunk is released and the loop moves to the next one, waiting
                    // if it has not arrived.
                    recycleHead();
                    readIndex++;
                    readOffset = 0;
                }
            }
        } catch (InterruptedException e) {
            close();
            throw new RuntimeException(StringDecoder.decode(""));
        } finally {
            lock.unlock();
        }
    }

    /**
     * @标记循环流的末尾
     */
    public void markEnd() {
        // Readers stop at this marker; since consumed slots also hold it, only the slot at
        // readIndex is ever compared.
        enqueue(EOF_MARKER);
    }

    @Override
    public long skip(int byteCount) throws RemoteException {
        // Unlike read, skip never waits: it stops at the end of buffered data or the end marker
        // and returns the count actually skipped, which can be less than byteCount.
        int skipped = 0;
        lock.lock();
        try {
            while (skipped < byteCount) {
                if (readIndex == buffers.size()) {
                    break;
                }
                ByteArray byteArray = buffers.get(readIndex);

                if (byteArray == EOF_MARKER) {
                    break;
                }
                int dataLength = byteArray.getDataLength();
                if ((dataLength - readOffset) < (byteCount - skipped)) {
                    skipped += (dataLength - readOffset);
                    recycleHead();
                    readIndex++;
                    readOffset = 0;
                } else {
                    readOffset += (byteCount - skipped);
                    skipped = byteCount;
                }
            }

            return skipped;
        } finally {
            lock.unlock();
        }
    }
    /**
     * @已经阅读
     */
    private void recycleHead() {
        // The lock is reentrant, so callers already holding it can take it again here.
        lock.lock();
        try {
            // Overwriting the slot instead of removing it keeps readIndex valid for the chunks
            // after it.
            ByteArray byteArray = buffers.set(readIndex, EOF_MARKER);
            byteArray.recycle();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int length() throws RemoteException {
        // Reports the estimated total from configure, not the bytes buffered or read.
        return totalLength;
    }

}
