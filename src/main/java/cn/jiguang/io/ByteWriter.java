/*
 * Builds a byte sequence in a growable array, appending 16-bit and 64-bit integers in big-endian
 * order and raw byte ranges, then copying out the written bytes. Every write first calls
 * ensureCapacity, so the array grows before count, the number of bytes used, is advanced.
 * writeShort checks its value with checkRange, which only logs when the value is out of range.
 * Oversized values are therefore still written, truncated to their low 16 bits.
 */
package cn.jiguang.io;

import protection.strings.decoder.StringDecoder;

import java.math.BigInteger;

import cn.jiguang.log.Logger2;

public class ByteWriter {
   /**
    * Holds 2^64 (18446744073709551616), set in the static block.
    */
   private static final BigInteger UNSIGNED_LONG_LIMIT;
   private byte[] buffer;
   /**
    * Number of valid bytes in buffer and the index of the next write; bytes past it are spare
    * capacity.
    */
   private int count;
   private int mark;

   public ByteWriter() {
      this(32);
   }

   /**
    * A negative initialCapacity makes the allocation throw; zero is allowed because ensureCapacity
    * falls back to the exact size needed.
    */
   public ByteWriter(int initialCapacity) {
      this.buffer = new byte[initialCapacity];
      this.count = 0;
      this.mark = -1;
   }

   private void checkRange(long value, int bits) {
      // Accepts 0 through 2^bits inclusive, so for bits 16 the limit is 65536; anything else is
      // only logged and the caller carries on writing.
      long limit = 1L << bits;
      if (value < 0L || value > limit) {
         Logger2.warn(StringDecoder.decode(""),
                    value + StringDecoder.decode("") + bits + StringDecoder.decode("") + limit);
      }

   }

   private void ensureCapacity(int needed) {
      byte[] current = this.buffer;
      int used = this.count;
      if (current.length - used < needed) {
         // Grows by doubling, or to the exact size when doubling falls short. Length 32 with count
         // 30 needing 8 grows to 64, while length 4 with count 4 needing 100 grows to 104.
         int newSize = current.length * 2;
         if (newSize < used + needed) {
            newSize = this.count + needed;
         }

         byte[] grown = new byte[newSize];
         System.arraycopy(current, 0, grown, 0, used);
         this.buffer = grown;
      }
   }

   public byte[] toByteArray() {
      int length = this.count;
      // Returns a fresh copy of exactly count bytes, so later writes do not change an array
      // already handed out.
      byte[] result = new byte[length];
      System.arraycopy(this.buffer, 0, result, 0, length);
      return result;
   }

   public void writeBytes(byte[] source, int offset, int length) {
      this.ensureCapacity(length);
      // If offset or length lie outside source, arraycopy throws before count is advanced, so the
      // writer keeps its previous length.
      System.arraycopy(source, offset, this.buffer, this.count, length);
      this.count += length;
   }

   // writes the array prefixed with its length as a 16-bit value
   public void writeByteArray(byte[] data) {
      // A null array throws here before anything is written. Lengths are not capped at 16 bits:
      // length 70000 gets prefix bytes 0x11 0x70, its low 16 bits, and all 70000 bytes follow.
      this.writeShort(data.length);
      this.writeBytes(data, 0, data.length);
   }

   public void writeLong(long value) {
      this.ensureCapacity(8);
      byte[] target = this.buffer;
      int pos0 = this.count;
      this.count = pos0 + 1;
      // Most significant byte first: 0x0102030405060708 is written as 01 02 03 04 05 06 07 08.
      target[pos0] = (byte)((int)(255L & value >>> 56));
      int pos1 = this.count;
      this.count = pos1 + 1;
      target[pos1] = (byte)((int)(255L & value >>> 48));
      int pos2 = this.count;
      this.count = pos2 + 1;
      target[pos2] = (byte)((int)(255L & value >>> 40));
      int pos3 = this.count;
      this.count = pos3 + 1;
      target[pos3] = (byte)((int)(255L & value >>> 32));
      int pos4 = this.count;
      this.count = pos4 + 1;
      target[pos4] = (byte)((int)(255L & value >>> 24));
      int pos5 = this.count;
      this.count = pos5 + 1;
      target[pos5] = (byte)((int)(255L & value >>> 16));
      int pos6 = this.count;
      this.count = pos6 + 1;
      target[pos6] = (byte)((int)(255L & value >>> 8));
      int pos7 = this.count;
      this.count = pos7 + 1;
      target[pos7] = (byte)((int)(255L & value));
   }

   public void writeShort(int value) {
      this.checkRange((long)value, 16);
      this.ensureCapacity(2);
      byte[] target = this.buffer;
      int pos0 = this.count;
      this.count = pos0 + 1;
      // High byte, then low byte: 0x1234 becomes 12 34, and 70000 (0x11170) becomes 11 70 after
      // the range warning.
      target[pos0] = (byte)(255 & value >>> 8);
      int pos1 = this.count;
      this.count = pos1 + 1;
      target[pos1] = (byte)(value & 255);
   }

   static {
      UNSIGNED_LONG_LIMIT = BigInteger.ONE.shiftLeft(64);
   }
}
