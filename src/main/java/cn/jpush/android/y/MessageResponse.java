/*
 * Parses a response body into an optional error code and a length-prefixed message. It reads from
 * the body's current position, so that position advances.
 */
package cn.jpush.android.y;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushResponse;

import strings.strings.decoder.StringDecoder;

import java.nio.ByteBuffer;

public class MessageResponse extends JPushResponse {
      public int errorCode;
      public String message;

      public MessageResponse(JPushResponse jPushResponse) {
            this(jPushResponse.getCmd(), jPushResponse.getRid(), jPushResponse.rquestId, jPushResponse.getBody());
      }

      public MessageResponse(int i, long j, long j2, ByteBuffer byteBuffer) {
            super(i, j, j2, byteBuffer);
            parseBody();
      }

      public String getMessage() {
            return this.message;
      }

      @Override
      public void parseBody() {
            try {
                  // Only commands 10 and 38 carry a leading two-byte error code, and for other
                  // commands errorCode keeps its default of 0.
                  if (this.cmd == 10 || this.cmd == 38) {
                        this.errorCode = this.body.getShort();
                  }
                  // The message is read for command 38 whatever the code, and for other commands
                  // only when errorCode <= 0. Command 10 with code 5 logs the code and leaves
                  // message null, while command 38 with code 5 still reads the message.
                  if (this.cmd == 38 || this.errorCode <= 0) {
                        byte[] bArr = new byte[this.body.getShort()];
                        this.body.get(bArr);
                        this.message = new String(bArr, StringDecoder.decode(""));
                        return;
                  }
                  Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + this.errorCode);
            } catch (Throwable th) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            }
      }

      @Override
      public String toString() {
            StringBuilder append = new StringBuilder().append(StringDecoder.decode("")).append(this.message).append(StringDecoder.decode("")).append(super.toString());
            return append.toString();
      }
}
