/*
 * sign derives a key with buildKey and hmacHex runs the hand-built HMAC over key and data, both
 * encoded in the platform default charset. A key longer than 64 bytes is hashed first, then the
 * key is zero-padded to 64 bytes. Key XOR inner pad is put before the data and hashed; key XOR
 * outer pad is put before that inner digest and hashed again. digest uses MessageDigest with a
 * decoded algorithm name, and the final bytes become lowercase hex.
 */
package com.umeng.ut.util;

import encoded.strings.decoder.StringDecoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculates an HMAC signature and returns it as a hex string.
 */
public class HmacHasher {
	/**
	 * Convert raw byte string into raw byte string with HexString format
	 * (0123456789abcdef)
	 */
	private static String toHexString(byte[] b) {
		// Null input yields an empty string.
		if (b == null) {
			return "";
		}

		StringBuilder result = new StringBuilder(2 * b.length);

		for (int i = 0; i < b.length; i++) {
			// Masking before the shift keeps negative bytes from sign-extending. For example, 0xA7
			// gives index 10 ('a') then 7 ('7').
			result.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]).append(
					HEX_DIGITS[b[i] & 0x0f]);
		}

		return result.toString();
	}

	// Hex literal
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String hmacHex(String key, String data) {
		try {
			byte[] bs = hmac(key.getBytes(), data.getBytes());

			// A null digest falls through to the decoded fallback below, which is also returned
			// after any exception.
			if (null != bs) {
				return toHexString(bs);
			}

		} catch (Exception e) {
			DebugLog.logDebug("", e);
		}
		return StringDecoder.decode("");
	}

	private static final int BLOCK_SIZE = 64; // 哈希的块大小

    /**
     * Returns null when data is null or the digest algorithm fails; the failure is logged.
     */
    private static byte[] digest(byte[] data) {
        byte [] bs = null;

        if(data != null) {
            try {
                MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(""));
                md.update(data);
                bs = md.digest();
            } catch (Exception e) {

                DebugLog.logError("", e);
            }
        }

        return bs;
    }

	/**
	 * 用 MessageDigest 逐块计算 hmac
	 */
	private static byte[] hmac(byte[] key, byte[] data)
			throws NoSuchAlgorithmException {
		byte[] ipad = new byte[BLOCK_SIZE];
		byte[] opad = new byte[BLOCK_SIZE];

		for (int i = 0; i < BLOCK_SIZE; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5C;
		}

		byte[] actual_key = new byte[BLOCK_SIZE]; // Actual key.

		if (key.length > BLOCK_SIZE) {
			// The digested key is shorter than the block, so it fits into actual_key and is
			// zero-padded.
			key = digest(key);
		}

		for (int i = 0; i < key.length; i++) {
			actual_key[i] = key[i];
		}

		if (key.length < BLOCK_SIZE) {
			for (int i = key.length; i < BLOCK_SIZE; i++) {
				actual_key[i] = 0x00;
			}
		}

		byte[] k_ipad = new byte[BLOCK_SIZE]; // Key XOR ipad

		for (int i = 0; i < BLOCK_SIZE; i++) {
			k_ipad[i] = (byte) (actual_key[i] ^ ipad[i]);
		}

		// Inner input is k_ipad followed by data: 64 + data.length bytes.
		byte[] bs = new byte[k_ipad.length + data.length];

		for (int i = 0; i < k_ipad.length; i++) {
			bs[i] = k_ipad[i];
		}

		for (int i = 0; i < data.length; i++) {
			bs[i + k_ipad.length] = data[i];
		}

		byte[] dk = digest(bs);
		byte[] k_opad = new byte[BLOCK_SIZE]; // Key XOR opad

		for (int i = 0; i < BLOCK_SIZE; i++) {
			k_opad[i] = (byte) (actual_key[i] ^ opad[i]);
		}

		// Outer input is k_opad followed by the inner digest.
		byte[] tmp = new byte[k_opad.length + dk.length];

		for (int i = 0; i < k_opad.length; i++) {
			tmp[i] = k_opad[i];
		}

		for (int i = 0; i < dk.length; i++) {
			tmp[i + k_opad.length] = dk[i];
		}

		return digest(tmp);
	}

    /**
     * Adds each index to the byte at that index, wrapping within a byte: the byte at index 3 gains
     * 3. The result is the hex text of those bytes, and that hex text is the HMAC key. Any
     * exception yields null.
     */
    private static final String buildKey() {
        byte[] key = StringDecoder.decode("").getBytes();

        try {
            byte x = 0;
            int len = StringDecoder.decode("").length();
                
            while (x < len) {
                key[x] = (byte)(key[x] + x);
                x++;
            }
            return toHexString(key);
        } catch (Exception e) {
                return null;
        }
    }

	public static String sign(String data) {
        // If buildKey returns null, hmacHex hits a NullPointerException, catches it and returns
        // the decoded fallback.
        return hmacHex(buildKey(), data);
	}
}
