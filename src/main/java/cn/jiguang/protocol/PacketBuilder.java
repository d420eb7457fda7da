/*
 * Serializes outgoing protocol messages with ByteWriter and encrypts session packets. Framed
 * builders write a zero length placeholder first and overwrite it with the writer's final
 * position, so the first two bytes carry the packet length. buildSessionPacket lays out a 24-byte
 * header that encryptPacket keeps in the clear while it encrypts the rest with a key from
 * getEncryptKey. That key derives from the stored device uid when one exists, otherwise from a
 * random id cached once per process, which buildReport also embeds.
 */
package cn.jiguang.protocol;

import android.content.Context;

import cn.jiguang.device.ByteWriter;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.crypto.CipherV2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;

import util.text.codec.StringDecoder;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacketBuilder {
    /**
     * Static and set on first use, so every caller in the process sees the same id.
     */
    private static Integer cachedRandomId;

    public static int getRandomId() {
        if (cachedRandomId != null) {
            return cachedRandomId.intValue();
        }
        SecureRandom secureRandom = new SecureRandom();
        // Math.abs keeps the id non-negative except for Integer.MIN_VALUE, whose absolute value is
        // itself.
        int id = Math.abs(secureRandom.nextInt());
        cachedRandomId = Integer.valueOf(id);
        return id;
    }

    public static String getEncryptKey(Context context) {
        long uid = ReportHelper.getLongInfo(context);
        // A uid of zero or below means none is stored yet, so the fallback key depends on the
        // cached random id and stays the same for the process.
        if (uid > 0) {
            return AesCipher.deriveKey(uid);
        }
        return AesCipher.deriveKey(getRandomId());
    }

    public static String readString(ByteBuffer in) {
        // Reads a signed 16-bit length, then that many bytes. A negative length, or one longer
        // than what remains, throws; the response parsers catch that. Only a failing charset
        // conversion yields null.
        short length = in.getShort();
        byte[] data = new byte[length];
        in.get(data);
        try {
            return new String(data, StringDecoder.decode(""));
        } catch (Throwable unused) {
            return null;
        }
    }

    public static byte[] buildRequest(int command, byte version, long requestId, String payload) {
        ByteWriter writer = new ByteWriter(20480);
        writer.putShort(command);
        writer.putByte(version);
        writer.putLong(requestId);
        writer.putString(payload);
        return writer.toByteArray();
    }

    public static byte[] buildHeartbeat(long uid, int sessionId, long requestId, short flag, int status) {
        ByteWriter writer = new ByteWriter(20480);
        // Zero placeholder for the length, replaced at the end with the writer position.
        writer.putShort(0);
        writer.putByte(6);
        writer.putByte(2);
        writer.putLong(uid);
        writer.putInt(sessionId);
        writer.putLong(requestId);
        writer.putInt(flag);
        writer.putByte(status);
        writer.putShortAt(writer.getPosition(), 0);
        return writer.toByteArray();
    }

    /**
     * Write order differs from parameter order: imei goes between netType and netExtra, and fixed
     * bytes and zeros sit between the uid and the strings.
     */
    public static byte[] buildRegister(long requestId, long uid, String netType, String netExtra, String imei,
                                       long time, byte platform, int deviceIdType, String brand, String device,
                                       String appVersion, String sdkVersion, int screenType) {
        ByteWriter writer = new ByteWriter(20480);
        writer.putShort(0);
        writer.putByte(24);
        writer.putByte(1);
        writer.putLong(requestId);
        writer.putInt(0L);
        writer.putLong(uid);
        writer.putByte(97);
        writer.putByte(0);
        writer.putShort(0);
        writer.putString(netType);
        writer.putString(imei);
        writer.putString(netExtra);
        writer.putByte(0);
        writer.putInt(time);
        writer.putByte(platform);
        writer.putByte(deviceIdType);
        writer.putString(brand);
        writer.putString(device);
        writer.putString(appVersion);
        writer.putString(sdkVersion);
        writer.putByte(screenType);
        writer.putShortAt(writer.getPosition(), 0);
        return writer.toByteArray();
    }

    public static byte[] buildReport(long requestId, String deviceId, String packageName, String sourceId,
                                     String content, long uid, String appKey) {
        // The same cached id that getEncryptKey falls back to when no uid is stored.
        int randomId = getRandomId();
        ByteWriter writer = new ByteWriter(20480);
        writer.putShort(0);
        writer.putByte(24);
        writer.putByte(0);
        writer.putLong(requestId);
        writer.putInt(randomId);
        writer.putLong(0);
        writer.putString(deviceId);
        writer.putString(packageName);
        writer.putString(sourceId);
        writer.putByte(0);
        writer.putString(content);
        writer.putInt(uid);
        writer.putString(appKey);
        writer.putShortAt(writer.getPosition(), 0);
        return writer.toByteArray();
    }

    /**
     * Produces an unframed body holding only the JSON string, with no header or length
     * placeholder.
     */
    public static byte[] buildTagRequest(long requestId, String operation, long[] tags) {
        ByteWriter writer = new ByteWriter(20480);
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode(""), operation);
            JSONArray array = new JSONArray();
            // A null tags array yields an empty JSON array rather than an error.
            if (tags != null) {
                for (long tag : tags) {
                    array.put(tag);
                }
            }
            json.put(StringDecoder.decode(""), array);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + array.toString());
            writer.putString(json.toString());
            return writer.toByteArray();
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th);
            return null;
        }
    }

    /**
     * Header fields total 24 bytes (2 length, 1 version, 1 command, 8 uid, 4 session id, 8 id),
     * which matches the split in encryptPacket. Version is written before command, although the
     * parameters list them the other way round.
     */
    public static byte[] buildSessionPacket(Context context, int command, int version, long uid, byte[] extra, long extra2) {
        ByteWriter writer = new ByteWriter(20480);
        writer.putShort(0); // placeholder for total length
        writer.putByte(version);
        writer.putByte(command);
        writer.putLong(uid);
        writer.putInt(JConstants.tcpSessionId);
        // Zero means no value was supplied, so the stored device uid is used instead.
        writer.putLong(extra2 == 0 ? ReportHelper.getLongInfo(context) : extra2);
        writer.putBytes(extra);
        writer.putShortAt(writer.getPosition(), 0); // set total length
        return encryptPacket(context, writer.toByteArray());
    }

    /**
     * Null or empty input passes through unchanged. Input shorter than 24 bytes makes
     * payloadLength negative, and the allocation throws before the try block.
     */
    public static byte[] encryptPacket(Context context, byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        int payloadLength = data.length - 24;
        byte[] header = new byte[24];
        byte[] payload = new byte[payloadLength];
        System.arraycopy(data, 0, header, 0, 24);
        System.arraycopy(data, 24, payload, 0, payloadLength);

        String key = getEncryptKey(context);
        try {
            // Read once so the cipher chosen below and the value stamped into byte 4 of the result
            // agree; byte 4 is where PacketHeader reads algorithm.
            byte algorithm = JConstants.tcpAlgorithm;
            byte[] encrypted;
            if (algorithm == 2) {
                encrypted = new CipherV2().encrypt(payload, key);
            } else {
                // Any value other than 2 uses AES with the key's first 16 characters as IV. A
                // shorter key throws here, and the method returns null.
                String iv = key.substring(0, 16);
                encrypted = AesCipher.crypt(payload, key, iv, true);
            }

            byte[] result = new byte[24 + encrypted.length];
            System.arraycopy(header, 0, result, 0, 24);
            System.arraycopy(encrypted, 0, result, 24, encrypted.length);

            // Set total length in big-endian (first 2 bytes)
            int totalLength = result.length;
            // Example: 24 header bytes plus 48 encrypted bytes gives 72, written as 0x00 0x48 and
            // then flagged to 0x80 0x48. PacketHeader masks with 0x7FFF, so totals must stay under
            // 32768.
            result[0] = (byte) ((totalLength >>> 8) & 0xFF);
            result[1] = (byte) (totalLength & 0xFF);

            // top bit of the first byte flags an encrypted body
            result[0] |= 0x80;

            // algorithm
            result[4] = algorithm;
            return result;

        } catch (Exception e) {
            // A cipher failure yields null rather than an unencrypted packet.
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
    }

    /**
     * Builds the same JSON body as buildTagRequest, without the debug log.
     */
    public static byte[] buildAliasRequest(String operation, long[] tags) {
        ByteWriter writer = new ByteWriter(20480);
        JSONObject json = new JSONObject();
        try {
            json.put(StringDecoder.decode(""), operation);
            JSONArray array = new JSONArray();
            if (tags != null) {
                for (long tag : tags) {
                    array.put(tag);
                }
            }
            json.put(StringDecoder.decode(""), array);
            writer.putString(json.toString());
            return writer.toByteArray();
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th);
            return null;
        }
    }

    /**
     * Unframed: two single bytes followed by the app key string, with no length placeholder.
     */
    public static byte[] buildAck(short type, short packetType, String appKey) {
        ByteWriter writer = new ByteWriter(20480);
        writer.putByte(type);
        writer.putByte(packetType);
        writer.putString(appKey);
        return writer.toByteArray();
    }
}
