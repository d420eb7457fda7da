/*
 * Parses a response body as a signed type byte, an eight-byte sequence and a length-prefixed text,
 * and exposes the three through public fields and getters.
 */
package cn.jpush.android.y;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushResponse;

import strings.strings.decoder.StringDecoder;

import java.nio.ByteBuffer;

public class DataResponse extends JPushResponse {
      public int type;
      public long sequence;
      public String text;

      /**
       * Rebuilds from another response's command, rid, request id and body, which runs a fresh
       * parse.
       */
      public DataResponse(JPushResponse jPushResponse) {
            this(jPushResponse.getCmd(), jPushResponse.getRid(), jPushResponse.rquestId, jPushResponse.getBody());
      }

      public DataResponse(int i, long j, long j2, ByteBuffer byteBuffer) {
            super(i, j, j2, byteBuffer);
            parseBody();
      }

      public int getType() {
            return this.type;
      }

      public long getSequence() {
            return this.sequence;
      }

      public String getText() {
            return this.text;
      }

      @Override
      public void parseBody() {
            try {
                  // Wrapping the backing array starts reading at index 0 whatever the body's
                  // position is, and it needs an array-backed buffer. Any failure is logged and
                  // keeps the fields parsed so far.
                  ByteBuffer wrap = ByteBuffer.wrap(this.body.array());
                  // A byte of 0xFF becomes type -1, because get() returns a signed byte.
                  this.type = wrap.get();
                  this.sequence = wrap.getLong();
                  // The length is a signed short, so a prefix above 32767 reads as negative and
                  // the allocation throws.
                  byte[] bArr = new byte[wrap.getShort()];
                  wrap.get(bArr);
                  this.text = new String(bArr, StringDecoder.decode(""));
            } catch (Throwable th) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            }
      }

      @Override
      public String toString() {
            StringBuilder append = new StringBuilder().append(StringDecoder.decode("")).append(this.type).append(StringDecoder.decode("")).append(this.sequence).append(StringDecoder.decode("")).append(this.text).append(StringDecoder.decode("")).append(super.toString());
            return append.toString();
      }
}
