/*
 * Holds seven app and device fields and formats them, on each toString call, into one line. The
 * line starts with the current time formatted by a date pattern, and each field follows behind its
 * own separator. The three extra fields are cut to their first 20 characters when longer.
 */
package app.logfile;

import app.codec.StringDecoder;
import app.support.util.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日志记录信息，toString 生成以当前时间开头的日志行，保留字段最多取前 20 个字符。
 */
public final class LogRecord {

	private String appId;

	private String deviceId;

	private String model;

	private String osVersion;

	private String extra1;

	private String extra2;

	private String extra3;

	public LogRecord(String appId,String deviceId,String model,
			String osVersion,String extra1,String extra2,String extra3){

		this.appId = appId;
		this.deviceId =deviceId;
		this.model =model;
		this.osVersion = osVersion;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;

	}

	@Override
	public final String toString() {
		// A formatter is created on every call, so concurrent toString calls share no formatter
		// state.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				StringDecoder.decode(""));
		StringBuffer buffer = new StringBuffer(dateFormat.format(Calendar
				.getInstance().getTime()));
		// A null field is appended as the text null by string concatenation.
		buffer.append(StringDecoder.decode("") + appId);
		buffer.append(StringDecoder.decode("") + deviceId);
		buffer.append(StringDecoder.decode("") + model);
		buffer.append(StringDecoder.decode("") + osVersion);

		// At length 20 or more the value is replaced by substring(0, 20): a 25-character value
		// keeps characters 0 to 19, and a value of exactly 20 comes out unchanged.
		buffer
				.append(StringUtils2.isBlank(extra1)
						|| extra1.length() < 20 ? StringDecoder
								.decode("") + extra1 : StringDecoder.decode("")
						+ extra1.substring(0, 20));
		buffer
				.append(StringUtils2.isBlank(extra2)
						|| extra2.length() < 20 ? StringDecoder.decode("") + extra2
								: StringDecoder.decode("") + extra2.substring(0, 20));
		buffer
				.append(StringUtils2.isBlank(extra3)
						|| extra3.length() < 20 ? StringDecoder.decode("") + extra3
								: StringDecoder.decode("") + extra3.substring(0, 20));
		return buffer.toString();
	}

}
