/*
 * Appends big-endian integers and length-prefixed byte strings to a growable array. position
 * counts the bytes written so far, and toByteArray copies out exactly that many. writeString and
 * writeBytes both write a two-byte length and then the data, which is the layout PacketEncoder
 * builds its packets from.
 */
package cn.jpush.android.y;

import cn.jpush.android.helper.Logger;

import strings.strings.decoder.StringDecoder;

import java.math.BigInteger;

public class ByteWriter {
      private static final BigInteger UNSIGNED_LONG_LIMIT = BigInteger.ONE.shiftLeft(64);
      private byte[] buffer;
      private int markPosition;
      private int position;

      public ByteWriter() {
            this(32);
      }

      public ByteWriter(int i) {
            this.buffer = new byte[i];
            this.position = 0;
            this.markPosition = -1;
      }

      /**
       * Only logs when j is outside 0..2^i and never rejects it, so the caller still writes the
       * masked value.
       */
      private void checkRange(long j, int i) {
            long j2 = 1L << i;
            if (j < 0 || j > j2) {
                  Logger.w(StringDecoder.decode(""), j + StringDecoder.decode("") + i + StringDecoder.decode("") + j2);
            }
      }

      /**
       * Grows to the larger of double the current length and the exact size needed, copying only
       * the written bytes. With 32 bytes, position 30 and 8 needed, the new array has 64 bytes,
       * and needing 100 gives 130.
       */
      private void ensureCapacity(int i) {
            if (this.buffer.length - this.position < i) {
                  byte[] obj = new byte[(this.buffer.length * 2 < this.position + i ? this.position + i : this.buffer.length * 2)];
                  System.arraycopy(this.buffer, 0, obj, 0, this.position);
                  this.buffer = obj;
            }
      }

      /**
       * writeByte(300) logs and stores 300 & 255 = 44, and writeByte(-1) logs and stores 0xFF.
       */
      public void writeByte(int i) {
            checkRange((long) i, 8);
            ensureCapacity(1);
            byte[] bArr = this.buffer;
            int i2 = this.position;
            this.position = i2 + 1;
            bArr[i2] = (byte) (i & 255);
      }

      /**
       * Writes the most significant byte first, so 0x0102 becomes 00 00 00 00 00 00 01 02.
       */
      public void writeLong(long j) {
            ensureCapacity(8);
            byte[] bArr = this.buffer;
            int i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 56) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 48) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 40) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 32) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 24) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 16) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) ((j >>> 8) & 255));
            bArr = this.buffer;
            i = this.position;
            this.position = i + 1;
            bArr[i] = (byte) ((int) (j & 255));
      }

      public void writeString(String str) {
            byte[] toBytes = PacketEncoder.toBytes(str);
            // A length above 65535 is logged and only its low 16 bits go into the prefix, while
            // all the bytes are still copied.
            writeShort(toBytes.length);
            writeBytesRange(toBytes, 0, toBytes.length);
      }

      public void writeBytes(byte[] bArr) {
            writeShort(bArr.length);
            writeBytesRange(bArr, 0, bArr.length);
      }

      /**
       * Copies without a length prefix. An out-of-range offset or count makes System.arraycopy
       * throw, after the buffer may already have grown.
       */
      public void writeBytesRange(byte[] bArr, int i, int i2) {
            ensureCapacity(i2);
            System.arraycopy(bArr, i, this.buffer, this.position, i2);
            this.position += i2;
      }

      public byte[] toByteArray() {
            byte[] obj = new byte[this.position];
            System.arraycopy(this.buffer, 0, obj, 0, this.position);
            return obj;
      }

      /**
       * 0x1234 is stored as 12 34, and a negative value logs and stores its low 16 bits, so -1
       * becomes FF FF.
       */
      public void writeShort(int i) {
            checkRange((long) i, 16);
            ensureCapacity(2);
            byte[] bArr = this.buffer;
            int i2 = this.position;
            this.position = i2 + 1;
            bArr[i2] = (byte) ((i >>> 8) & 255);
            bArr = this.buffer;
            i2 = this.position;
            this.position = i2 + 1;
            bArr[i2] = (byte) (i & 255);
      }
}
