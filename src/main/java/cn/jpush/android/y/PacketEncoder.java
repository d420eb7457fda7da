/*
 * Builds byte packets with ByteWriter, each method fixing one order of big-endian numbers and
 * length-prefixed strings, and encodes strings through toBytes.
 */
package cn.jpush.android.y;

import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

import strings.strings.decoder.StringDecoder;

public class PacketEncoder {
      /**
       * Layout: a two-byte i, a one-byte b, an eight-byte j, then a length-prefixed str only when
       * str is non-empty, so a null or empty str gives 11 bytes.
       */
      public static byte[] buildPacket(int i, byte b, long j, String str) {
            ByteWriter byteWriter = new ByteWriter(128);
            byteWriter.writeShort(i);
            byteWriter.writeByte(b);
            byteWriter.writeLong(j);
            if (!TextUtils.isEmpty(str)) {
                  byteWriter.writeBytes(toBytes(str));
            }
            return byteWriter.toByteArray();
      }

      public static byte[] buildStringPacket(int i, String str) {
            ByteWriter byteWriter = new ByteWriter(8192);
            byteWriter.writeByte(i);
            byteWriter.writeString(str);
            return byteWriter.toByteArray();
      }

      /**
       * Starts with the bytes 7 and 1, and a null str still writes a zero length prefix, giving 4
       * bytes in all.
       */
      public static byte[] buildSimplePacket(String str) {
            ByteWriter byteWriter = new ByteWriter(128);
            byteWriter.writeByte(7);
            byteWriter.writeByte(1);
            byte[] bArr = new byte[0];
            if (str != null) {
                  bArr = toBytes(str);
            }
            byteWriter.writeBytes(bArr);
            return byteWriter.toByteArray();
      }

      /**
       * Puts the length-prefixed string before the trailing byte b, so a null or empty str writes
       * 00 00 and then b.
       */
      public static byte[] buildStringBytePacket(String str, byte b) {
            byte[] bArr = new byte[0];
            ByteWriter byteWriter = new ByteWriter(8192);
            if (!TextUtils.isEmpty(str)) {
                  bArr = toBytes(str);
            }
            byteWriter.writeBytes(bArr);
            byteWriter.writeByte(b);
            return byteWriter.toByteArray();
      }

      public static byte[] buildConditionalPacket(String str, int i, String str2) {
            ByteWriter byteWriter = new ByteWriter(8192);
            // str is included only when i is 10, and str2 is always written.
            if (i == 10) {
                  byteWriter.writeBytes(toBytes(str));
            }
            byteWriter.writeBytes(toBytes(str2));
            return byteWriter.toByteArray();
      }

      /**
       * Encodes with the charset named by StringDecoder and, after logging, falls back to the
       * platform default. A null str throws NullPointerException from the fallback.
       */
      public static byte[] toBytes(String str) {
            try {
                  return str.getBytes(StringDecoder.decode(""));
            } catch (Throwable th) {
                  Logger.ee(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
                  return str.getBytes();
            }
      }

      public static byte[] buildBytesPacket(String str) {
            ByteWriter byteWriter = new ByteWriter(8192);
            byteWriter.writeBytes(toBytes(str));
            return byteWriter.toByteArray();
      }
}
