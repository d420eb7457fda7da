/*
 * Holds one outstanding request. It records who issued it (uid and action), the command and
 * version, the request id that replies and timeouts are matched on, and the payload. Only the
 * constructor sets hasTimeout. retryCount and sentTime are public and left to callers to update.
 */
package cn.jiguang.dispatch;

import obfuscation.strings.runtime.StringDecoder;

public class PendingRequest {
  public int command;
  public long requestId;
  public long timeout;
  public byte[] payload;
  public boolean hasTimeout;
  public int retryCount = 0;
  /**
   * The constructor does not set this, so it stays 0 until a caller records when the request was
   * sent.
   */
  public long sentTime;
  public String action;
  public int version;
  public long uid;

  public PendingRequest(long uid, String action, int command, int version, long requestId, long timeout, byte[] payload) {
    this.uid = uid;
    this.action = action;
    this.command = command;
    this.version = version;
    this.requestId = requestId;
    this.timeout = timeout;
    this.payload = payload;
    // A timeout of zero or less leaves hasTimeout false.
    if(this.timeout > 0L) {
      this.hasTimeout = true;
    }
  }

  public void incrementRetry() {
    ++this.retryCount;
  }

  @Override
  public String toString() {
    return StringDecoder.decode("") + this.retryCount + StringDecoder.decode("") + this.uid + StringDecoder.decode("") + this.action + '\'' + StringDecoder.decode("") + this.command + StringDecoder.decode("") + this.version + StringDecoder.decode("") + this.requestId + StringDecoder.decode("") + this.sentTime + StringDecoder.decode("") + this.timeout + '}';
  }
}
