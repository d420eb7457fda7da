/*
 * String and byte helpers: hex encoding, message-digest hashing to hex or raw bytes, regex checks
 * and removal, escaping and filtering. The hex-producing hash methods digest their input and
 * format each byte with Integer.toHexString, which gives lowercase digits, adding a fixed prefix
 * to values below 0x10. They differ in how text becomes bytes: the low byte of each char, a named
 * encoding, or the platform default charset. Most of them catch failures and return "", null or
 * the input instead of throwing. formatPattern is compiled once at class load and used by
 * matchesFormat.
 */
package cn.jiguang.util2;

import android.text.TextUtils;

import cn.jiguang.log3.Logger2;

import strings.runtime.decoder.StringDecoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {

	private static Pattern formatPattern = Pattern.compile(StringDecoder.decode(""));

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(""), Locale.ENGLISH);

	// 辅助方法：将字节转换为十六进制字符串
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		// The capacity is two characters per byte.
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (byte b : bytes) {
			appendHexByte(sb, b);
		}
		return sb.toString();
	}

	private static void appendHexByte(StringBuffer sb, byte b) {
		// Shifting a negative byte sign-extends, but the mask keeps only the high nibble; (byte)
		// 0xAB gives indexes 10 and 11. The digit string must therefore have at least 16
		// characters.
		sb.append(StringDecoder.decode("").charAt(b >> 4 & 0x0f));
		sb.append(StringDecoder.decode("").charAt(b & 0x0f));
	}

	/**
	 * Check if the string is blank.
	 */
	public static boolean isBlank(String text) {
		if(text == null) {
			return true;
		}
		if (text.length() == 0) {
			return true;
		}
		// Whitespace-only text counts as blank, since trim() drops all chars up to U+0020 at both
		// ends.
		if (text.trim().length() == 0) {
			return true;
		}
		return false;
	}

	public static String removePatternMatches(String text) {
		if (isBlank(text)) {
			return "";
		}
		// This pattern is compiled on every call, and every match is removed.
		Pattern p = Pattern.compile(StringDecoder.decode(""));
		Matcher m = p.matcher(text);
		String after = m.replaceAll("");
		return after;
	}

	/**
	 * Null input, an unknown algorithm or any other failure is logged and gives "".
	 */
	public static String hashBytesToHex(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
			byte[] array = md.digest(bytes);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				int b = array[i] & 0xFF;
				if (b < 0x10) sb.append(StringDecoder.decode(""));
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Throwable th) {
			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return "";
	}

	/**
	 * Digests the low byte of each char of the string.
	 */
	public static byte[] digestToBytes(String text) {
		try {
			// Null text throws, which is caught and gives null. The cast keeps only the low 8
			// bits, so U+00E9 becomes 0xE9 and U+4E2D becomes 0x2D.
			char[] chars = text.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) chars[i];
			}
			return MessageDigest.getInstance(StringDecoder.decode("")).digest(bytes);
		} catch (Exception ignored) {
		}
		return null;
	}


	/**
	 * string to hash
	 */
	public static String hashCharsToHex(String text) {
		try {
			// This uses the same char-to-byte narrowing as digestToBytes; null input or a failed
			// digest gives "".
			MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
			char[] chars = text.toCharArray();
			byte[] bytes = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				bytes[i] = (byte) chars[i];
			}
			byte[] array = md.digest(bytes);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				int b = array[i] & 0xFF;
				if (b < 0x10) sb.append(StringDecoder.decode(""));
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Escapes a value for a quoted header parameter (a multipart file name): quotes and
	 * backslashes get a backslash, line breaks are dropped.
	 */
	public static String escapeString(String text) {
		if (text == null) {
			return "";
		}
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; a"b\c becomes a\"b\\c.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
	}

	public static String hashStringToHex(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
			// An unsupported encoding name throws, which is caught, logged and gives "".
			byte[] array = md.digest(text.getBytes(StringDecoder.decode("")));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				int b = array[i] & 0xFF;
				if (b < 0x10) sb.append(StringDecoder.decode(""));
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Throwable th) {
			Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return "";
	}


	/**
	 * Matches the part before a single separator (or the whole text) against the format pattern.
	 */
	public static boolean matchesFormat(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// More than one separator fails at once; with exactly one, only the text before it must
		// match the whole pattern.
		int split = text.indexOf(StringDecoder.decode(""));
		if (split >= 0) {
			if (split != text.lastIndexOf(StringDecoder.decode(""))) {
				return false;
			} else {
				text = text.substring(0, split);
			}
		}
		Matcher matcher = formatPattern.matcher(text);

		return matcher.matches();
	}

	public static boolean hasDuplicateSeparator(String stringInfo) {
		if (TextUtils.isEmpty(stringInfo)) {
			return false;
		}
		int split = stringInfo.indexOf(StringDecoder.decode(""));
		if (split == -1) {
			return false;
		}
		// True only when the separator occurs at least twice; no separator or a single one gives
		// false.
		if (stringInfo.lastIndexOf(StringDecoder.decode("")) != split) {
			return true;
		}
		return false;
	}

	public static boolean matchesPatternA(String token) {
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		try {
			Pattern pattern = Pattern.compile(StringDecoder.decode(""));
			Matcher matcher = pattern.matcher(token);
			return matcher.matches();

		} catch (Throwable th) {
			// If the pattern fails to compile, every non-empty token counts as a match.
			return true;
		}
	}

	public static boolean matchesPatternB(String token) {
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		try {
			Pattern pattern = Pattern.compile(StringDecoder.decode(""));
			Matcher matcher = pattern.matcher(token);
			return matcher.matches();

		} catch (Throwable th) {
			// As in matchesPatternA, a pattern that fails to compile accepts every non-empty
			// token.
			return true;
		}
	}

	/**
	 * Null or empty input gives a new empty array. If the named encoding fails, the error is
	 * logged and the platform default charset is used.
	 */
	public static byte[] toBytes(String source) {
		if (TextUtils.isEmpty(source)) {
			return new byte[0];
		}
		try {
			return source.getBytes(StringDecoder.decode(""));
		} catch (Throwable th) {
			Logger2.error2(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
			return source.getBytes();
		}
	}

	public static String hashToHex(String text) {
		// Null, empty input or an unavailable algorithm gives null. Text is encoded with the
		// platform default charset and formatted by bytesToHex.
		if (text == null || "".equals(text)) {
			return null;
		}
		try {
			MessageDigest alg = MessageDigest.getInstance(StringDecoder.decode(""));
			alg.update(text.getBytes());
			byte[] bytes = alg.digest();
			return bytesToHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Empty or null keys are returned as given. hashBytesToHex gives "" on its own digest
	 * failures, so only an encoding failure reaches the catch, which returns the key unhashed.
	 */
	public static String hashOrSelf(String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			return appKey;

		}
		try {
			return hashBytesToHex(appKey.getBytes(StringDecoder.decode("")));

		} catch (Throwable th) {
			th.printStackTrace();
			return appKey;
		}
	}

	public static String replaceTokens(String text) {
		if(text == null){
			return null;
		}
		// The two replacements run in sequence, so the second also sees text produced by the
		// first.
		return text.replace(StringDecoder.decode(""), StringDecoder.decode(""))
				.replace(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Keeps only printable ASCII characters (0x20-0x7e).
	 */
	public static String filterPrintable(final String raw) {
		StringBuilder stringBuilder = new StringBuilder();
		int size = raw.length();
		for (int i = 0; i < size; ++i) {
			char curChar = raw.charAt(i);
			if (curChar > 0x1f && curChar < 0x7f) {
				stringBuilder.append(curChar);
			}
		}
		return stringBuilder.toString();
	}
}
