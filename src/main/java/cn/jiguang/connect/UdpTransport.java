/*
 * Runs the client side of the login and device-report exchanges with the push server, and packs
 * and unpacks a separate datagram format. authenticate and syncWithServer follow the same path:
 * collect values, build a packet with PacketBuilder, encrypt it, send it on the
 * AbstractConnection, wait up to 20000 ms, decode the reply with PacketDecoder, check its command,
 * and store the result code in PreferenceStore. On success they publish the reply's fields through
 * EventSender and CacheActions. encodePayload with buildPacket and decodeResponse are mirror
 * images of the datagram format. nextSequence supplies the persisted counter both exchanges use,
 * and reportErrorCode reacts to server result codes.
 */
package cn.jiguang.connect;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.bridge.CacheActions;
import cn.jiguang.crypto.AesCipher;
import cn.jiguang.codec.AppMetaUtils;
import cn.jiguang.common.AppInfo;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.socket.AbstractConnection;
import cn.jiguang.dispatch.CodedException;
import cn.jiguang.dispatch.Invoker;
import cn.jiguang.dispatch.MessageDispatcher;
import cn.jiguang.events.EventSender;
import cn.jiguang.device.ByteWriter;
import cn.jiguang.device.DeviceIdProvider;
import cn.jiguang.helper.DeviceInfo;
import cn.jiguang.device.ErrorMessages;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.protocol.AuthResponse;
import cn.jiguang.protocol.PacketBuilder;
import cn.jiguang.protocol.PacketDecoder;
import cn.jiguang.protocol.PacketHeader;
import cn.jiguang.protocol.SyncResponse;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.MediaFileStore;
import cn.jiguang.util2.NetworkUtils;
import cn.jiguang.util2.StringUtils2;

import obfuscator.strings.decoder.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * Has only static methods and no fields, so any state it shares lives in PreferenceStore,
 * JConstants and the singletons it calls.
 */
public class UdpTransport {

    /**
     * Returns -1 for any local failure (no packet, send error, timeout, undecodable or wrong
     * reply), otherwise the server's result code, where 0 means the login succeeded.
     */
    public static int authenticate(final Context context, AbstractConnection connection) {
        long now = ReportHelper.getLongInfo(context);
        String appKey = StringUtils2.hashStringToHex(ReportHelper.getSavedString(context));
        if (appKey == null) {
            appKey = "";
        }
        String packageName = ReportHelper.getAppKey(context);
        MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
        // Read once here and passed both to the log and to buildRegister, so the logged value
        // matches the one sent.
        byte messageQosByServer = messageDispatcher.getLoginByte(context);
        String versionInfo = messageDispatcher.buildSdkVersion();
        Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + now + StringDecoder.decode("") + packageName + StringDecoder.decode("") + versionInfo + StringDecoder.decode("") + messageQosByServer);
        short protocolVersion = messageDispatcher.getLoginFlags();
        int appVersion = AppInfo.getVersionCode(context);
        String os = AppMetaUtils.getChannel(context);
        // two coordinates (200.0 when absent) and a timestamp, sent as JSON
        Object locationObj = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
        JSONObject locationObject = new JSONObject();
        // Only a Bundle result is used. A missing key yields 200.0 for the doubles and 0 for the
        // long. If a put throws part way, the keys already added are still sent.
        if (locationObj instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) locationObj;
                locationObject.put(StringDecoder.decode(""), bundle.getDouble(StringDecoder.decode(""), 200.0));
                locationObject.put(StringDecoder.decode(""), bundle.getDouble(StringDecoder.decode(""), 200.0));
                locationObject.put(StringDecoder.decode(""), bundle.getLong(StringDecoder.decode("")));
            } catch (Throwable ignored) {
            }
        }
        // An empty JSON object is sent as an empty string rather than "{}".
        String locationJson = locationObject.length() > 0 ? locationObject.toString() : "";
        String country = getCountryCode(context);
        // The country code is hashed to hex and uppercased. A null hash is sent as an empty string
        // so buildRegister never sees null.
        String auto = StringUtils2.hashStringToHex(String.format(Locale.ENGLISH, country));
        if (auto == null) {
            auto = "";
        } else {
            auto = auto.toUpperCase();
        }
        String apiAuthKey = ReportHelper.getApiAuthKey(context);
        int eventMode = EventSender.mode;
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + now + StringDecoder.decode("") + protocolVersion + StringDecoder.decode("") + appVersion + StringDecoder.decode("") + os + StringDecoder.decode("") + locationJson + StringDecoder.decode("")
                + auto + StringDecoder.decode("") + apiAuthKey + StringDecoder.decode("") + versionInfo + StringDecoder.decode("") + eventMode);
        Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode("") + auto);
        // nextSequence advances and persists the counter before the packet is sent, so a failed
        // send still consumes a number.
        byte[] content = PacketBuilder.buildRegister(nextSequence(context), now, appKey, packageName, versionInfo, protocolVersion, messageQosByServer, appVersion, os, locationJson, auto, apiAuthKey, eventMode);
        Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + Integer.toBinaryString(messageQosByServer & 0xFF));
        byte[] authenticateDatagram = PacketBuilder.encryptPacket(context, content);
        // A null or zero-length encrypted packet skips the exchange entirely and falls through to
        // -1.
        if (authenticateDatagram != null && authenticateDatagram.length >= 1) {
            // Any non-zero status from send is treated as failure without waiting for a reply.
            if (connection.send(authenticateDatagram) != 0) {
                return -1;
            }
            ByteBuffer response;
            try {
                // Blocks for up to 20000 ms. A timeout or transport error arrives as
                // CodedException and maps to -1.
                response = connection.receive(20000);
            } catch (CodedException e) {
                Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e);
                return -1;
            }

            Pair result = PacketDecoder.decodePacket(context, response.array(), "");

            // The reply counts only if both header and body decoded and the header command is 1.
            // Any other command means the reply does not belong to this request.
            if (result != null && result.first != null && result.second != null
                    && ((PacketHeader) result.first).command == 1) {
                AuthResponse authResponse = new AuthResponse((PacketHeader) result.first, (ByteBuffer) result.second);
                Logger2.debug(StringDecoder.decode(""), authResponse.toString());

                int code = authResponse.code;
                // The server's status is stored before the code is checked, so failed logins also
                // record it.
                PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.authStatus().setValue(Integer.valueOf(authResponse.status))});

                if (code == 0) {
                    JConstants.tcpSessionId = authResponse.sessionId;
                    // The server sends seconds, and this converts them to milliseconds; for
                    // example 12 becomes 12000.
                    long serverTime = authResponse.serverTime * 1000L;
                    EventSender.sendLongEvent(context, serverTime);
                    EventSender.sendIntEvent(context, authResponse.status);

                    Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + JConstants.tcpSessionId + StringDecoder.decode("") + serverTime);
                    // Persists the locally obtained timestamp `now`, not the server time, and does
                    // it asynchronously.
                    persistTimestamp(context, now);
                    CacheActions.setTimeAndName(context, now, PreferenceStore.getValue(context, ConfigItem.registrationId()));
                } else {
                    // Non-zero codes are only logged here. Acting on them is left to the caller,
                    // for example through reportErrorCode.
                    Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + ErrorMessages.getMessage(code));
                }
                return code;
            } else {
                Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
                return -1;
            }
        }
        return -1;
    }

    /**
     * Clears every stored login, device and cache entry by setting each to null, in two putAll
     * batches. The second batch clears the user id, password and registration id.
     */
    public static void resetConfig(final Context context) {
        PreferenceStore.putAll(context, ConfigItem.allProperties().setValue(null),
                ConfigItem.enableProperties().setValue(null),
                ConfigItem.deviceKey(false).setValue(null),
                ConfigItem.deviceKey(true).setValue(null),
                ConfigItem.deviceToken().setValue(null),
                ConfigItem.loggedIn().setValue(null),
                ConfigItem.loginTime().setValue(null),
                ConfigItem.hostAddress(true).setValue(null),
                ConfigItem.hostAddress(false).setValue(null),
                ConfigItem.cacheEntry(true).setValue(null),
                ConfigItem.cacheEntry(false).setValue(null));
        PreferenceStore.putAll(context, ConfigItem.userId().setValue(null),
                ConfigItem.password().setValue(null),
                ConfigItem.registrationId().setValue(null));
    }

    /**
     * Shorthand that always logs and dispatches the code before handling it.
     */
    public static void reportErrorCode(Context context, int code) {
        reportErrorCode(context, code, true);
    }

    /**
     * With notifyViaCallback false, nothing is logged or dispatched, but the switch still runs.
     * Code 1012 therefore still wipes the stored configuration.
     */
    public static void reportErrorCode(Context context, int code, boolean notifyViaCallback) {
        if (notifyViaCallback) {
            String message = ErrorMessages.getMessage(code);
            Logger2.error2(StringDecoder.decode(""), StringDecoder.decode("") + code);
            if (!TextUtils.isEmpty(message)) {
                Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + message);
            }
            // Listeners receive the numeric code together with its text, which may be empty when
            // ErrorMessages has none.
            MessageDispatcher.getInstance().dispatchEvent(context, 0, code, message);
        }
        String pkgName = ReportHelper.getAppKey(context);
        switch (code) {
            // Code 11 is deliberately ignored. Code 1007 is only logged, and any unlisted code
            // falls to the default log line.
            case 11:
                break;
            case 1012:
                // Code 1012 erases the saved credentials and cache through resetConfig, so the
                // next login starts from nothing.
                resetConfig(context);
                break;
            case 10001:
                cn.jiguang.util2.DeviceInfo.showNotification(context, StringDecoder.decode(""), -1);
                break;
            case 1005:
                // The notification text for codes 1005 and 1006 embeds the running package name,
                // and 1005 also embeds the app key.
                cn.jiguang.util2.DeviceInfo.showNotification(context, StringDecoder.decode("") + context.getPackageName() + StringDecoder.decode("") + pkgName + StringDecoder.decode(""), -1);
                break;
            case 1006:
                cn.jiguang.util2.DeviceInfo.showNotification(context, StringDecoder.decode("") + context.getPackageName() + StringDecoder.decode(""), -1);
                break;
            case 1007:
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            case 1008:
                cn.jiguang.util2.DeviceInfo.showNotification(context, StringDecoder.decode("") + pkgName + StringDecoder.decode(""), -1);
                break;
            case 1009:
                cn.jiguang.util2.DeviceInfo.showNotification(context, StringDecoder.decode("") + pkgName + StringDecoder.decode(""), -1);
                break;
            default:
                Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + code);
        }
    }

    /**
     * Does nothing for a timestamp of zero or less. Otherwise the work runs as a task posted
     * through EventSender, so the caller never waits on file I/O.
     */
    private static void persistTimestamp(final Context context, final long timestamp) {
        if (timestamp > 0L) {
            EventSender.postRunnableAlt(new TaskCallback() {
                @Override
                public void execute() {
                    String now = timestamp + "";
                    String k = SdkBootstrap.baseTag;
                    // The timestamp is encrypted with the bootstrap tag as key. If encryption
                    // yields nothing, the whole task stops before any file access.
                    String af = AesCipher.encryptString(now, k);
                    if (!TextUtils.isEmpty(af)) {
                        String asStr = new String(Base64.encode(af.getBytes(), Base64.NO_WRAP));
                        // The Base64 form of the encrypted value is written to the platform log.
                        Log.i(StringDecoder.decode(""), StringDecoder.decode("") + asStr);
                        Object isAlarmModeObj = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
                        // The file is touched only when the invoked check returns Boolean true and
                        // both permissions are granted. A null or non-Boolean result skips it.
                        if (isAlarmModeObj instanceof Boolean
                                && (Boolean) isAlarmModeObj && cn.jiguang.util2.DeviceInfo.isPermissionGranted(context, StringDecoder.decode(""))
                                && cn.jiguang.util2.DeviceInfo.isPermissionGranted(context, StringDecoder.decode(""))) {
                            try {
                                String encyptString = MediaFileStore.readFile(context, StringDecoder.decode(""));
                                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                                StringBuilder buffer = new StringBuilder();
                                boolean isNeedUpdate = true;
                                // With no stored file, a new record of package name, separator and
                                // timestamp is started.
                                if (TextUtils.isEmpty(encyptString)) {
                                    buffer.append(context.getPackageName()).append(StringDecoder.decode("")).append(timestamp);
                                } else {
                                    // The stored content is decrypted with the same key used to
                                    // write it, so the record is a plain string from here on.
                                    String source = AesCipher.decryptString(encyptString, k);
                                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + source);
                                    buffer.append(source);
                                    // An exact package-plus-timestamp match means the stored
                                    // record is already current, so no write happens.
                                    int pos = buffer.indexOf(context.getPackageName() + StringDecoder.decode("") + timestamp);
                                    if (pos != -1) {
                                        isNeedUpdate = false;
                                    } else {
                                        pos = buffer.indexOf(context.getPackageName());
                                        if (pos != -1) {
                                            // overwrite the 8 characters that follow the package name and its 2-character separator
                                            buffer.replace(pos + context.getPackageName().length() + 2,
                                                    pos + context.getPackageName().length() + 2 + 8, String.valueOf(timestamp));
                                        } else {
                                            // If the package does not appear at all, a separator
                                            // and a new package record are appended after the
                                            // existing ones.
                                            buffer.append(StringDecoder.decode("")).append(context.getPackageName())
                                                    .append(StringDecoder.decode("")).append(timestamp);
                                        }
                                    }
                                }
                                // The whole buffer is re-encrypted and rewritten. Any failure in
                                // reading, decrypting or writing is swallowed by the catch below.
                                if (isNeedUpdate) {
                                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + buffer.toString() + StringDecoder.decode(""));
                                    MediaFileStore.writeFile(context, StringDecoder.decode(""), AesCipher.encryptString(buffer.toString(), k));
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Throws IllegalArgumentException unless protocolVersion is exactly two characters and the
     * payload is non-empty. The layout is: offset 0, a short total length; 2 to 3, the version
     * characters; 4 to 7, the key seed; 8 to 9, the length short; the payload after that.
     */
    private static synchronized byte[] buildPacket(String protocolVersion, int version, byte[] payload, boolean isCompressed,
                                                   int uncompressedDataLength) {
        byte[] content;
        if (TextUtils.isEmpty(protocolVersion) || protocolVersion.length() != 2 || payload == null || payload.length == 0) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }
        ByteWriter outputBuffer = new ByteWriter(300);
        // length placeholder, patched once the whole packet is written
        outputBuffer.putShort(0);
        outputBuffer.putBytes(protocolVersion.getBytes());
        outputBuffer.putInt((long) version);
        outputBuffer.putShort(uncompressedDataLength);
        outputBuffer.putBytes(payload);
        // Writes the finished size into the two-byte slot at offset 0. For example, a
        // two-character version and a 32-byte payload give 2+2+4+2+32 = 42.
        outputBuffer.putShortAt(outputBuffer.getPosition(), 0);
        // flag byte: 0x10 always set, 0x01 when the payload is compressed
        byte flag = (byte) ((isCompressed ? (byte) 1 : (byte) 0) | 0x10);
        // The flag overwrites the first byte of the seed int. decodeResponse reads that byte as
        // flags and only the low 24 bits as the seed.
        outputBuffer.putByteAt(flag, 4);
        content = outputBuffer.toByteArray();
        return content;
    }

    /**
     * Returns a complete packet ready for sendAndReceive. The key seed travels inside the packet,
     * so the receiver can derive the same key.
     */
    public static byte[] encodePayload(String protocolVersion, String msg) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] packMsg = StringUtils2.toBytes(msg);
        boolean isZipEnable = false;
        try {
            // The gzip output is kept only when it is strictly shorter. Short messages usually
            // stay raw, because gzip adds at least 18 bytes of header and trailer. An IOException
            // also leaves them raw.
            byte[] tempMsg = GeneralUtils.gzip(packMsg);
            if (tempMsg.length < packMsg.length) {
                packMsg = tempMsg;
                isZipEnable = true;
            }
        } catch (IOException ignored) {

        }
        // This is the plaintext length just before encryption. It is the post-gzip length when
        // compression was kept.
        int uncompressedDataLen = packMsg.length;
        int key = AesCipher.randomSeed();
        String rk = AesCipher.deriveKey(key);
        // The key string comes from the random seed, and its first 16 characters serve as the IV.
        // The final true selects encryption.
        byte[] encMsg = AesCipher.crypt(packMsg, rk, rk.substring(0, 16), true);
        return buildPacket(protocolVersion, key, encMsg, isZipEnable, uncompressedDataLen);
    }

    /**
     * Sends one datagram and waits at most 6 seconds for one reply. If nothing arrives, receive
     * throws SocketTimeoutException, which propagates as an IOException.
     */
    public static byte[] sendAndReceive(DatagramSocket socket, DatagramPacket sendPack)
            throws IOException {
        socket.setSoTimeout(6000);
        socket.send(sendPack);
        // A reply longer than 1024 bytes is truncated to 1024 by DatagramSocket, and the excess is
        // lost.
        byte[] receiveBuffer = new byte[1024];
        DatagramPacket recPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        Logger2.debug2(StringDecoder.decode(""), StringDecoder.decode(""));
        socket.receive(recPacket);
        int resLen = recPacket.getLength();
        // Copies out only the bytes actually received, so callers get an array of the datagram's
        // real length rather than the 1024-byte buffer.
        byte[] resBuffer = new byte[resLen];
        System.arraycopy(recPacket.getData(), 0, resBuffer, 0, resLen);
        return resBuffer;
    }

    /**
     * Reverses the buildPacket layout. Null or empty input, or a header shorter than 10 bytes,
     * gives CodedException 4. A decryption failure gives CodedException 5.
     */
    public static byte[] decodeResponse(byte[] content) throws CodedException {
        if (content == null || content.length == 0) {
            throw new CodedException(4, StringDecoder.decode(""));
        }
        byte[] decodeContent;
        byte flag;
        long key;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(content);
            // Skips the total length and the two version bytes, which this decoder does not check.
            buffer.getShort();
            buffer.getShort();
            // top byte holds the flags, the low 24 bits the key seed
            int flagAndKey = buffer.getInt();
            flag = (byte) (flagAndKey >>> 24);
            // For example, 0x11000ABC gives flag 0x11 (bit 0 set, so compressed) and seed
            // 0x000ABC, which is 2748.
            key = 0x00ffffff & flagAndKey;
            // Skips the length short, so everything after the 10-byte header is treated as
            // content.
            buffer.getShort();
            decodeContent = new byte[buffer.remaining()];
            buffer.get(decodeContent, 0, decodeContent.length);
        } catch (Throwable e) {
            throw new CodedException(4, StringDecoder.decode("") + e.getMessage());
        }
        // A zero seed means the content was not encrypted and is used as is.
        if (key != 0) {
            String k = AesCipher.deriveKeyFromLong(key);
            try {
                // The same seed-to-key derivation and 16-character IV as the sender, with false
                // selecting decryption. A null result is reported as code 5, like an exception.
                byte[] result = AesCipher.crypt(decodeContent, k, k.substring(0, 16), false);
                if (result == null) {
                    throw new CodedException(5, StringDecoder.decode(""));
                }
                decodeContent = result;
            } catch (Exception e) {
                throw new CodedException(5, StringDecoder.decode(""));
            }
        }
        if ((flag & 1) == 1) {
            byte[] result;
            try {
                // If gunzip fails, the bytes are returned as they are instead of raising an error.
                result = GeneralUtils.gunzip(decodeContent);
            } catch (IOException e) {
                result = decodeContent;
            }
            decodeContent = result;
        }
        return decodeContent;
    }

    /**
     * Returns -1 for any local failure and otherwise the server's code. A code of 0 is also turned
     * into -1 when the reply lacks a usable tag or timestamp.
     */
    public static int syncWithServer(final Context context, AbstractConnection connection) {
        String device = buildDeviceInfo(context);
        String version = DeviceInfo.getInstance(context).version;
        String system = buildSystemInfo(context);
        String currentAppInfo = buildAppInfo(context);
        long now = MessageDispatcher.getInstance().getTimestamp();
        String apiAuthKey = ReportHelper.getApiAuthKey(context);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + device + StringDecoder.decode("") + version + StringDecoder.decode("") + system + StringDecoder.decode("") + currentAppInfo + StringDecoder.decode("") + now + StringDecoder.decode("") + apiAuthKey);
        // nextSequence is consumed here even if encryption returns null and nothing is sent.
        byte[] content = PacketBuilder.encryptPacket(context, PacketBuilder.buildReport(nextSequence(context), device, version, system, currentAppInfo, now, apiAuthKey));

        if (null == content) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return -1;
        }

        int ret = connection.send(content);
        if (0 != ret) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return -1;
        }

        ByteBuffer response = null;
        try {
            response = connection.receive(20000);
        } catch (CodedException e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e);
            return -1;
        }

        Pair result = PacketDecoder.decodePacket(context, response.array(), "");

        // Unlike authenticate, this reply must carry command 0.
        if (result == null || result.first == null || result.second == null
                || ((PacketHeader) result.first).command != 0) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return -1;
        }
        SyncResponse syncResponse = new SyncResponse((PacketHeader) result.first, (ByteBuffer) result.second);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + syncResponse);
        int code = syncResponse.code;

        // The code is stored before it is inspected. A code of 0 that later fails the tag and
        // timestamp check is still saved as 0.
        PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.registerCode().setValue(Integer.valueOf(code))});

        if (code == 0) {
            long uid = syncResponse.timestamp;
            String rid = syncResponse.alias;
            String rstr = syncResponse.tag;
            String abtest = syncResponse.extra;

            Logger2.info2(StringDecoder.decode(""), StringDecoder.decode("") + uid + StringDecoder.decode("") + rstr + StringDecoder.decode("") + abtest);

            // A blank tag or a zero timestamp is rejected before any event is sent or any cache is
            // updated.
            if (StringUtils2.isBlank(rstr) || 0L == uid) {
                Logger2.error2(StringDecoder.decode(""), StringDecoder.decode(""));
                return -1;
            }
            EventSender.sendStringEvent(context, abtest);
            // The timestamp, alias and tag are published together and then cached through
            // CacheActions, so both see the same values.
            EventSender.sendLongStringEvent(context, uid, rid, rstr);
            CacheActions.setTimeAndValue(context, uid, rstr);
        }
        return code;
    }

    /**
     * Callers pass " " as the default, so a blank field still fills its slot between separators
     * instead of collapsing it.
     */
    private static String valueOrDefault(String strValue, String defaultValue) {
        return (StringUtils2.isBlank(strValue) ? defaultValue : strValue);
    }

    /**
     * Clears only the two cache entries that resetConfig also clears, leaving credentials
     * untouched.
     */
    public static void clearCache(Context context) {
        PreferenceStore.putAll(context, ConfigItem.cacheEntry(true).setValue(null),
                ConfigItem.cacheEntry(false).setValue(null));
    }

    /**
     * Synchronized so concurrent callers cannot read the same stored value and hand out
     * duplicates.
     */
    public static synchronized long nextSequence(Context context) {
        long l = PreferenceStore.getValue(context, ConfigItem.sequence()).longValue();
        // A stored -1 is treated as unset and replaced by a random start between 0 and 9999.
        if (l == -1) {
            l = Math.abs(new Random().nextInt(10000));
        }
        // Even values step by 1 and odd values by 2, so the result is always odd. For example, 4
        // becomes 5, 5 becomes 7, and 9999 becomes 10001 % 10000 = 1.
        l += (l % 2 == 0 ? 1 : 2);
        l = l % 10000;
        // The new value is persisted before being returned, so the next call continues from it.
        PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.sequence().setValue(Long.valueOf(l))});
        return l;
    }

    /**
     * Joins the device id and IMSI (each " " when blank) with the package name and app key, using
     * separators.
     */
    private static String buildDeviceInfo(Context context) {
        String imei = DeviceIdProvider.getDeviceId(context);
        String imsi = DeviceInfo.getInstance(context).imsi;
        return (valueOrDefault(imei, " ") + StringDecoder.decode("") + valueOrDefault(imsi, " ") + StringDecoder.decode("")
                + context.getPackageName() + StringDecoder.decode("") + ReportHelper.getAppKey(context));
    }

    private static String buildSystemInfo(Context context) {
        String registrationId = MessageDispatcher.getInstance().getRegistrationId();
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + registrationId);
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        // Registration id, language, timezone, resolution, manufacturer and brand skip
        // valueOrDefault. A null among them appears as the text "null" through string
        // concatenation.
        return (valueOrDefault(deviceInfo.osRelease, " ") + StringDecoder.decode("") + valueOrDefault(deviceInfo.model, " ") + StringDecoder.decode("") + valueOrDefault(deviceInfo.baseband, " ")
                + StringDecoder.decode("") + valueOrDefault(deviceInfo.buildId, " ") + StringDecoder.decode("")
                + valueOrDefault(DeviceIdProvider.getDeviceId(context), " ") + StringDecoder.decode("")
                + registrationId + StringDecoder.decode("") + deviceInfo.language + StringDecoder.decode("")
                + deviceInfo.timezone + StringDecoder.decode("") + deviceInfo.resolution + StringDecoder.decode("")
                + deviceInfo.manufacturer + StringDecoder.decode("") + deviceInfo.brand);
    }

    private static String buildAppInfo(Context context) {
        String owner = "";
        try {
            String sn = DeviceInfo.getInstance(context).serialNumber;
            // A serial number equal to this fixed string is replaced by a single space, like a
            // blank one.
            if (StringDecoder.decode("").equalsIgnoreCase(sn)) {
                sn = " ";
            }
            String distrChn = AppMetaUtils.getChannel(context);
            int parent = cn.jiguang.crypto.ChannelProvider.platformType;
            String caid = DeviceInfo.getInstance(context).caid;
            String territorCode = DeviceInfo.getInstance(context).territoryCode;
            String mac = "";
            // The Wi-Fi MAC address is read only when ReportHelper reports that a report is due.
            // Otherwise the field stays blank.
            if (ReportHelper.isReportDue(context)) {
                mac = cn.jiguang.util2.DeviceInfo.getWifiMacAddress(context);
            }
            Object uid = Invoker.invokeSafely(context, StringDecoder.decode(""), null);
            String imei = "";
            String hostAdress = "";
            String imsi = "";
            String iccid = "";
            String cid = "";
            // Only a JSONObject result is used. Each missing key reads as an empty string, which
            // valueOrDefault then turns into " ".
            if (uid != null) {
                if (uid instanceof JSONObject) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + uid.toString());
                    imei = ((JSONObject) uid).optString(StringDecoder.decode(""), "");
                    hostAdress = ((JSONObject) uid).optString(StringDecoder.decode(""), "");
                    imsi = ((JSONObject) uid).optString(StringDecoder.decode(""), "");
                    iccid = ((JSONObject) uid).optString(StringDecoder.decode(""), "");
                    cid = ((JSONObject) uid).optString(StringDecoder.decode(""), "");
                }
            }
            // owner is assigned only here, so any exception while collecting the fields makes the
            // method return an empty string.
            owner = (parent + StringDecoder.decode("") + valueOrDefault(distrChn, " ") + StringDecoder.decode("") + valueOrDefault(caid, " ")
                    + StringDecoder.decode("") + valueOrDefault(territorCode, " ") + StringDecoder.decode("")
                    + valueOrDefault(mac, " ") + StringDecoder.decode("") + valueOrDefault(sn, " ") + StringDecoder.decode("")
                    + valueOrDefault(imei, " ") + StringDecoder.decode("") + valueOrDefault(hostAdress, " ") + StringDecoder.decode("")
                    + valueOrDefault(imsi, " ") + StringDecoder.decode("") + valueOrDefault(iccid, " ") + StringDecoder.decode("") + valueOrDefault(cid, " "));
        } catch (Exception e) {
        }
        return owner;
    }

    private static String getCountryCode(Context context) {
        // A non-empty test country in JConstants overrides the device's territory code.
        String code = JConstants.testCountry;
        if (!TextUtils.isEmpty(code)) {
            return code;
        }
        return DeviceInfo.getInstance(context).territoryCode;
    }
}
