/*
 * Serializes values into a growable byte array in big-endian order, advancing a write position
 * with each sequential put. Each sequential put first calls ensureCapacity, so the backing array
 * can grow, then stores bytes most significant first. putByteAt and putShortAt instead overwrite
 * bytes already written, without moving the position. checkRange only logs out-of-range values and
 * never rejects them, so the masks in each put decide what is stored. toByteArray copies out
 * exactly the bytes written so far.
 */
package cn.jiguang.device;

import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.StringUtils2;

import obfuscator.runtime.strings.StringDecoder;

import java.math.BigInteger;

public class ByteWriter {
    /**
     * Usually longer than the data; only indexes below position hold written bytes, and the rest
     * is spare capacity.
     */
    private byte[] buffer;
    private int position;
    private int markPosition;
    private static final BigInteger UINT64_RANGE = BigInteger.ONE.shiftLeft(64);

    public ByteWriter() {
        this(32);
    }

    public ByteWriter(int capacity) {
        this.buffer = new byte[capacity];
        this.position = 0;
        this.markPosition = -1;
    }

    private void checkRange(long value, int bitLength) {
        // maxValue is 2 to the power bitLength, for example 256 for 8 bits; a value outside the
        // range is only logged, not clamped or rejected.
        long maxValue = 1L << bitLength;
        if (value < 0 || value > maxValue) {
            Logger2.warn(StringDecoder.decode(""),
                    value + StringDecoder.decode("") + bitLength + StringDecoder.decode("") + maxValue);
        }
    }

    // Grows the buffer to at least twice its size, or more if the write needs it
    private void ensureCapacity(int additionalBytes) {
        // Example: with length 32 and position 30, a 4-byte write has only 2 bytes free, so
        // newSize becomes 64; a 40-byte write would need 70, so 70 is used instead.
        if (this.buffer.length - this.position >= additionalBytes) {
            return;
        }

        int newSize = this.buffer.length * 2;
        if (newSize < this.position + additionalBytes) {
            newSize = this.position + additionalBytes;
        }


        byte[] newBuffer = new byte[newSize];
        // Only the written prefix is copied; unused capacity is not carried over.
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);
        this.buffer = newBuffer;
    }

    public int getPosition() {
        return this.position;
    }

    public void putByte(int value) {
        this.checkRange(value, 8);
        this.ensureCapacity(1);
        // Masking keeps the low 8 bits, so 300 is stored as 44.
        this.buffer[this.position++] = (byte)(value & 255);
    }

    public void putByteAt(int value, int position) {
        this.checkRange(value, 8);
        // The index must fall inside the bytes already written: with 5 bytes written, index 4 is
        // the highest allowed.
        if (position > this.position - 1) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        this.buffer[position] = (byte)(value & 255);
    }

    public void putInt(long value) {
        this.checkRange(value, 32);
        this.ensureCapacity(4);
        // Example: 0x01020304 is written as the bytes 01 02 03 04.
        this.buffer[this.position++] = (byte)((int)(value >>> 24 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 16 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 8 & 255L));
        this.buffer[this.position++] = (byte)((int)(value & 255L));
    }

    public void putString(String str) {
        byte[] bytes = StringUtils2.toBytes(str);
        // The prefix is a 2-byte count of encoded bytes, not characters; a longer payload is only
        // logged, and putShort keeps the low 16 bits of the count.
        this.putShort(bytes.length);
        this.putBytes(bytes, 0, bytes.length);
    }

    public void putBytes(byte[] bytes) {
        this.putBytes(bytes, 0, bytes.length);
    }

    public void putBytes(byte[] bytes, int offset, int length) {
        this.ensureCapacity(length);
        // If offset or length exceed the source array, arraycopy throws after ensureCapacity may
        // already have grown the buffer.
        System.arraycopy(bytes, offset, this.buffer, this.position, length);
        this.position = this.position + length;
    }

    public void putShort(int value) {
        this.checkRange(value, 16);
        this.ensureCapacity(2);
        this.buffer[this.position++] = (byte)(value >>> 8 & 255);
        this.buffer[this.position++] = (byte)(value & 255);
    }

    public void putShortAt(int value, int position) {
        this.checkRange(value, 16);
        // Both bytes must lie inside the written region: with 5 bytes written, the highest start
        // index is 3.
        if (position > this.position - 2) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        this.buffer[position] = (byte)(value >>> 8 & 255);
        this.buffer[position + 1] = (byte)(value & 255);
    }

    public void putLong(long value) {
        // No range check is done, because all 64 bits of the value are written.
        this.ensureCapacity(8);
        this.buffer[this.position++] = (byte)((int)(value >>> 56 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 48 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 40 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 32 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 24 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 16 & 255L));
        this.buffer[this.position++] = (byte)((int)(value >>> 8 & 255L));
        this.buffer[this.position++] = (byte)((int)(value & 255L));
    }

    public byte[] toByteArray() {
        // Returns a new array of exactly position bytes, and the writer stays usable afterwards.
        byte[] result = new byte[this.position];
        System.arraycopy(this.buffer, 0, result, 0, this.position);
        return result;
    }
}
