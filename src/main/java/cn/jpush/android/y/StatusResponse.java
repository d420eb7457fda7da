/*
 * Parses a response body as a single two-byte status code.
 */
package cn.jpush.android.y;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushResponse;

import strings.strings.decoder.StringDecoder;

import java.nio.ByteBuffer;

public class StatusResponse extends JPushResponse {
      private int status;

      public StatusResponse(JPushResponse jPushResponse) {
            this(jPushResponse.getCmd(), jPushResponse.getRid(), jPushResponse.rquestId, jPushResponse.getBody());
      }

      public StatusResponse(int i, long j, long j2, ByteBuffer byteBuffer) {
            super(i, j, j2, byteBuffer);
            parseBody();
      }

      public int getStatus() {
            return this.status;
      }

      @Override
      public void parseBody() {
            try {
                  // Reads from the body's current position and sign-extends, so FF FF gives -1.
                  // With fewer than two bytes left, the read throws, the error is logged and
                  // status stays 0.
                  this.status = this.body.getShort();
            } catch (Throwable th) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            }
      }

      @Override
      public String toString() {
            // Prints only the status, not the fields from JPushResponse.
            return StringDecoder.decode("") + this.status;
      }
}
