/*
 * Plain holder of a numeric code, a text and an extra string, whose toString quotes text and extra
 * and ends with a closing brace.
 */
package cn.jpush.android.message2;

import app.util.strings.StringDecoder;

public class PushPayload {
	
	public int code;
	public String text;
	public String extra;

	public PushPayload(int code, String text, String extra) {
		super();
		this.code = code;
		this.text = text;
		this.extra = extra;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return StringDecoder.decode("")
				+ code
				+ StringDecoder.decode("") + text + '\''
				+ StringDecoder.decode("") + extra + '\'' +
				'}';
	}
}
