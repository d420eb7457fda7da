/*
 * Turns a received byte array into a parsed PacketHeader and a decrypted body buffer, then routes
 * it. decodePacket reads a fixed 20-byte header, checks its declared length against the array, and
 * decrypts the body with the cipher named by the header's algorithm byte. handlePacket lets
 * decodePacket derive the key and passes the result to the dispatcher unless the packet's uid and
 * the local uid are both non-zero and differ.
 */
package cn.jiguang.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.crypto.AesCipher;
import cn.jiguang.crypto.CipherV2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.dispatch.MessageDispatcher;
import cn.jiguang.log3.Logger2;
import cn.jiguang.wakeup.WakeupManager;

import util.text.codec.StringDecoder;

import java.nio.ByteBuffer;

public class PacketDecoder {
    public static Pair<PacketHeader, ByteBuffer> decodePacket(Context context, byte[] packet, String encryptKey) {
        ByteBuffer buffer;
        if (packet.length < 20) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        byte[] headerData = new byte[20];
        System.arraycopy(packet, 0, headerData, 0, 20);
        PacketHeader header = new PacketHeader(false, headerData);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + header.toString());
        // The header length covers header plus body. Example: length 68 in an 80-byte array gives
        // a 48-byte body at offset 20, and the last 12 bytes are ignored. A length below 20 or
        // beyond the array returns null.
        int pbDataLength = header.length - 20;
        if (pbDataLength < 0 || pbDataLength > packet.length - 20) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + pbDataLength);
        // An empty key is replaced by the locally derived one, so the plain branch below runs only
        // if that is empty too.
        if (TextUtils.isEmpty(encryptKey)) {
            encryptKey = PacketBuilder.getEncryptKey(context);
        }
        byte[] body = new byte[pbDataLength];
        System.arraycopy(packet, 20, body, 0, pbDataLength);
        // A decryption failure, including a key shorter than 16 characters for the IV, returns
        // null.
        if (!TextUtils.isEmpty(encryptKey)) {
            try {
                if (header.algorithm == 2) {
                    byte[] cipher = new CipherV2().decrypt(body, encryptKey);
                    buffer = ByteBuffer.wrap(cipher);
                } else {
                    String iv = encryptKey.substring(0, 16);
                    byte[] cipher2 = AesCipher.crypt(body, encryptKey, iv, false);
                    buffer = ByteBuffer.wrap(cipher2);
                }
            } catch (Exception e) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                return null;
            }
        } else {
            System.arraycopy(packet, 20, body, 0, pbDataLength);
            buffer = ByteBuffer.wrap(body);
        }
        return new Pair<>(header, buffer);
    }

    public static boolean handlePacket(Context context, byte[] data) {
        try {
            Pair<PacketHeader, ByteBuffer> result = decodePacket(context, data, "");
            if (result != null) {
                long myUid = ReportHelper.getLongInfo(context);
                long packetUid = result.first.uid;
                // A zero on either side means the uid is unknown, so the packet is accepted. Only
                // two different non-zero uids send the raw bytes to WakeupManager instead.
                if (myUid == 0 || packetUid == 0 || myUid == packetUid) {
                    MessageDispatcher.getInstance().dispatchMessage(context, result.first, result.second);
                } else {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                    WakeupManager.getInstance().handleReceivedMessage(context, packetUid, data);
                }
                // True once decoding succeeds, whichever route was taken; false on a null decode
                // or any thrown error.
                return true;
            }
        } catch (Throwable e) {
            Logger2.warn2(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }
}
