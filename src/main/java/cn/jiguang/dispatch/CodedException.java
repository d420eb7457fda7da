/*
 * Checked exception that pairs an integer code with its message; toString joins decoded text, that
 * code and the localized message.
 */
package cn.jiguang.dispatch;

import protect.runtime.strings.StringDecoder;

public class CodedException extends Exception {
    public final int code;

    public CodedException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public String toString() {
        return StringDecoder.decode("") + this.code + StringDecoder.decode("") + getLocalizedMessage();
    }
}
