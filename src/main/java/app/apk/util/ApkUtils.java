/*
 * Static helpers for an Android app: random alphanumeric strings, a stored per-install identifier,
 * and reading one value out of an APK file's signing block. The APK path runs from
 * readSigningBlockValue to findSigningBlock. findSigningBlock scans backwards for the ZIP
 * end-of-central-directory record, follows its central directory offset, and returns the whole
 * signing block as a little-endian buffer with its file offset. parseIdValuePairs then splits that
 * block into ID-to-value slices through getByteBuffer. The slices share the block's backing array,
 * so readSigningBlockValue copies the wanted bytes out before turning them into text.
 */
package app.apk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.pair.AppException;
import app.util.pair.Pair2;

import app.strings.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ApkUtils {


    /**
     * 随机字符串
     */
    public static String randomString(int stringLength) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        // A zero or negative length skips the loop and returns an empty string.
        for (int i = 0; i < stringLength; ) {

            // Each step picks one of three classes with equal odds: an uppercase letter from code
            // points 65..90, a lowercase letter from 97..122, or a digit 0..9 appended as its
            // decimal text, so a length of 3 could give "k4R".
            switch (random.nextInt(3)) {
                case 0:
                    sb.append((char) Math.round(Math.random() * 25 + 65));
                    break;
                case 1:
                    sb.append((char) Math.round(Math.random() * 25 + 97));
                    break;
                case 2:
                    sb.append(new Random().nextInt(10));
                    break;

            }
            i++;

        }
        return sb.toString();
    }


    /**
     * 读取apk签名块中的数据
     */
    public static String readSigningBlockValue(final File apkPath) {
        // The access mode and the charset name used below both come from StringDecoder.
        String mode = StringDecoder.decode("");
        RandomAccessFile apk = null;
        FileChannel fc = null;
        Map<Integer, ByteBuffer> idValues = null;
        // The inner try/finally closes the channel and the file on every path and ignores errors
        // from closing. The outer catches turn a malformed block or an IOException into a null
        // result.
        try {
            try {
                apk = new RandomAccessFile(apkPath, mode);
                fc = apk.getChannel();

                // Only the block buffer is used here. parseIdValuePairs works from the buffer's
                // capacity, so the position the file read left behind does not matter.
                Pair2<ByteBuffer, Long> eocd = findSigningBlock(fc);
                idValues = parseIdValuePairs(eocd.first);
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {
                    }
                }
                if (apk != null) {
                    try {
                        apk.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (AppException e) {
            // 签名块格式错误时返回 null
        } catch (IOException e) {
            // 读取失败时返回 null
        }

        byte[] data = null;
        if (idValues != null) {
            // Only the entry with this ID is used. If the ID is absent, or no valid block was
            // found, data stays null and the method returns null.
            ByteBuffer payload = idValues.get(1903654775);
            if (payload != null) {
                // The value is a slice over the whole block's array, so only the bytes from
                // arrayOffset plus position up to arrayOffset plus limit are copied. For example,
                // offset 40, position 0 and limit 12 copy array bytes 40..51.
                byte[] buf = payload.array();
                int offset = payload.arrayOffset();
                data = Arrays.copyOfRange(buf, offset + payload.position(), offset + payload.limit());
            }
        }

        String channel = null;
        if (data != null) {
            try {
                channel = new String(data, StringDecoder.decode(""));
            } catch (UnsupportedEncodingException e) {
                // For an unknown charset the stack trace is printed and null is returned.
                e.printStackTrace();
            }
        }
        return channel;
    }

    /**
     * Synchronized on the class, so two threads cannot both find no stored ID and each create and
     * return a different one.
     */
    public static synchronized String getInstallationId(Context context) {
        String fileName = StringDecoder.decode("");
        String key = StringDecoder.decode("");

        String installationId = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            installationId = sharedPreferences.getString(key, null);
        }

        // A missing or empty stored value triggers a fresh random UUID. That UUID is returned
        // whether or not it gets stored.
        if (TextUtils.isEmpty(installationId)) {
            installationId = UUID.randomUUID().toString().replaceAll(StringDecoder.decode(""), "");
            String fileName2 = StringDecoder.decode("");
            String key2 = StringDecoder.decode("");
            // The new ID is written only when the second key is non-empty. Otherwise nothing is
            // saved and the next call generates another ID.
            if (!TextUtils.isEmpty(key2)) {
                SharedPreferences prefs = context.getSharedPreferences(fileName2, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key2, installationId);
                editor.apply();
            }
        }
        return installationId;
    }


    /**
     * 从APK 签名块中提取ID值对。
     *
     * @param buffer 完整的签名块（小端序），ID值对位于开头 8 字节之后、末尾 24 字节之前。
     * @return 按出现顺序排列的 ID 与值。
     */
    public static Map<Integer, ByteBuffer> parseIdValuePairs(ByteBuffer buffer) throws AppException {
        // The 8-byte lengths and 4-byte IDs are read as little-endian, so a buffer in any other
        // order is rejected before reading.
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException(StringDecoder.decode(""));
        }

        // The bounds come from capacity, not from position or limit. The 8-byte leading size is
        // skipped, and the trailing 8-byte size plus the 16-byte magic are cut off. A 4096-byte
        // block therefore gives pairs at bytes 8..4071. Blocks from findSigningBlock are at least
        // 32 bytes, so size is at least 8 for them.
        int size = buffer.capacity() - 8 - 16;
        if (size < 8) {
            throw new IllegalArgumentException(StringDecoder.decode("") + size + StringDecoder.decode("") + 8);
        }
        if (size > buffer.capacity()) {
            throw new IllegalArgumentException(StringDecoder.decode("") + size + StringDecoder.decode("")
                    + buffer.capacity());
        }

        ByteBuffer pairs = null;
        int originalLimit = buffer.limit();
        int originalPosition = buffer.position();
        // The view is made by moving the caller's limit and position for a moment. The finally
        // restores the limit before the old position, because setting a position beyond the
        // temporary limit would throw.
        try {
            buffer.position(0);
            buffer.limit(size);
            buffer.position(8);
            pairs = buffer.slice();
            pairs.order(buffer.order());
        } finally {
            buffer.position(0);
            buffer.limit(originalLimit);
            buffer.position(originalPosition);
        }

        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        int entryCount = 0;
        // Each entry is an 8-byte length covering a 4-byte ID plus the value. A length of 12 gives
        // an ID and an 8-byte value, with the next entry starting 20 bytes after this entry's
        // start. entryCount counts from 1 and only feeds error messages.
        while (pairs.hasRemaining()) {
            entryCount++;
            if (pairs.remaining() < 8) {
                throw new AppException(StringDecoder.decode("") + entryCount);
            }
            long lenLong = pairs.getLong();
            // A length below 4 cannot hold the ID, and one above Integer.MAX_VALUE cannot be cast
            // to int, so both count as malformed.
            if (lenLong < 4 || lenLong > Integer.MAX_VALUE) {
                throw new AppException(StringDecoder.decode("") + entryCount
                        + StringDecoder.decode("") + lenLong);
            }
            int len = (int) lenLong;
            int nextEntryPos = pairs.position() + len;
            // The entry must fit in the remaining pairs. This check also ensures getByteBuffer
            // cannot underflow.
            if (len > pairs.remaining()) {
                throw new AppException(StringDecoder.decode("") + entryCount
                        + StringDecoder.decode("") + len
                        + StringDecoder.decode("") + pairs.remaining());
            }
            Integer id = pairs.getInt();
            ByteBuffer value = getByteBuffer(pairs, len - 4);
            // A repeated ID replaces the earlier value but keeps that key's first position in the
            // map's order.
            idValues.put(id, value);
            // Seeking to the precomputed end keeps the loop on entry boundaries without depending
            // on how far getByteBuffer moved the buffer.
            pairs.position(nextEntryPos);
        }
        return idValues;
    }

    /**
     * 定位、读取并返回APK 文件中的签名块及其在文件中的偏移量。
     * <p>
     * 签名块紧挨在 Central Directory 之前，其结构如下：
     * <pre>
     * long     SIZE OF BLOCK       不含本字段
     * byte[]   ID-VALUE SEQUENCE   ID-Value 对按顺序排列
     * long     SIZE OF BLOCK       需要与第一个字段一致
     * byte[16] MAGIC               "APK Sig Block 42"
     * </pre>
     */
    public static Pair2<ByteBuffer, Long> findSigningBlock(FileChannel fileChannel)
            throws AppException, IOException {

        // let get the position of the EOCD (end of central directory)
        long fileSize = fileChannel.size(); // FILE_END_POSITION + 1
        // A file under 22 bytes cannot hold the fixed part of an EOCD record. That record may be
        // followed by a comment of up to 65535 bytes.
        if (fileSize < 22) {
            throw new IOException( StringDecoder.decode(""));
        }
        final long EOCD_OFFSET = 22;
        long eocdPosition = fileSize - EOCD_OFFSET;
        //
        final int MAX_COMMENT_SIZE = 65535;
        long maxCommentOffset = Math.min(eocdPosition, MAX_COMMENT_SIZE);

        int comm = 0;
        // The scan starts where an EOCD with no comment would begin. It moves one byte earlier per
        // step, bounded by the start of the file and the maximum comment length.
        while (comm <= maxCommentOffset) {
            long position = eocdPosition - comm;

            //the constant of the ECOD  4 bytes in little Endian order
            ByteBuffer eocdMagicBuff = ByteBuffer.allocate(4);

            fileChannel.position(position);
            fileChannel.read(eocdMagicBuff);
            eocdMagicBuff.order(ByteOrder.LITTLE_ENDIAN);

            // 0x06054b50 is the ZIP EOCD signature read little-endian. The same bytes can also
            // occur inside comment data.
            if (eocdMagicBuff.getInt(0) == 0x06054b50) {

                // 找到 the point of EOCD
                ByteBuffer commentLenBuff = ByteBuffer.allocate(2);

                fileChannel.position(position + 20);
                fileChannel.read(commentLenBuff);

                commentLenBuff.order(ByteOrder.LITTLE_ENDIAN);
                // A candidate is accepted only when its comment-length field, 20 bytes in, equals
                // comm. For example, a 10-byte comment puts the EOCD at fileSize - 32, and it
                // matches when comm is 10.
                short commentLen = commentLenBuff.getShort(0);

                //check 测试EOCD 是否已在文件末尾
                if (commentLen == comm) {
                    ByteBuffer cdBuffer = ByteBuffer.allocate(4);
                    cdBuffer.order(ByteOrder.LITTLE_ENDIAN);//设置为小端
                    // The central directory offset sits 16 bytes into the EOCD, at fileSize - comm
                    // - 22 + 16, which is fileSize - commentLen - 6.
                    fileChannel.position(fileChannel.size() - commentLen - 6);
                    fileChannel.read(cdBuffer);

                    //let get the Offset to Central Directory
                    final long centralDirectoryOffset = cdBuffer.getInt(0);

                    // 签名块最小长度：两个 8 字节的 size 字段 + 16 字节 magic
                    final int MIN_APK_SIG_BLOCK_SIZE = 32;

                    if (centralDirectoryOffset < MIN_APK_SIG_BLOCK_SIZE) {
                        throw new AppException(StringDecoder.decode("") +
                                centralDirectoryOffset);
                    }

                    // find sig block based on the central directory offset
                    fileChannel.position(centralDirectoryOffset - 24);
                    // The 24 bytes just before the central directory hold the trailing size field
                    // and then the 16-byte magic. The magic is compared as two little-endian longs
                    // at offsets 8 and 16.
                    ByteBuffer bufferMagic = ByteBuffer.allocate(24);
                    fileChannel.read(bufferMagic);

                    // 签名块中的字段均为小端序
                    bufferMagic.order(ByteOrder.LITTLE_ENDIAN);

                    // magic: "APK Sig Block 42"
                    if (bufferMagic.getLong(8) != 2334950737559900225L ||
                            bufferMagic.getLong(16) != 3617552046287187010L) {
                        throw new AppException(StringDecoder.decode(""));
                    }

                    final long SIG_BLOCK_SIZE = bufferMagic.getLong(0);
                    // The size excludes its own leading 8 bytes but includes the 24 just read, so
                    // a smaller value is malformed. The upper cap keeps SIG_BLOCK_SIZE + 8 within
                    // int range for the allocation.
                    if (SIG_BLOCK_SIZE < bufferMagic.capacity() || SIG_BLOCK_SIZE > 2147483639L) {
                        throw new AppException(StringDecoder.decode("") +
                                SIG_BLOCK_SIZE);
                    }
                    // For example, a central directory at 10000 with a size of 4088 gives
                    // TOTAL_SIZE 4096 and a block starting at 5904.
                    final int TOTAL_SIZE = (int) (SIG_BLOCK_SIZE + 8);
                    long signBlockPosition = centralDirectoryOffset - TOTAL_SIZE;
                    if (signBlockPosition < 0) {
                        throw new AppException(StringDecoder.decode("") +
                                signBlockPosition);
                    }

                    fileChannel.position(signBlockPosition);
                    ByteBuffer dataBlock = ByteBuffer.allocate(TOTAL_SIZE);
                    fileChannel.read(dataBlock);

                    dataBlock.order(ByteOrder.LITTLE_ENDIAN);
                    // The leading size field must equal the trailing one, which confirms the
                    // computed start of the block.
                    long sizeOfSignBlockEnd = dataBlock.getLong(0);
                    if (sizeOfSignBlockEnd != SIG_BLOCK_SIZE) {
                        throw new AppException(StringDecoder.decode("")
                                + sizeOfSignBlockEnd +
                                StringDecoder.decode("") + SIG_BLOCK_SIZE);
                    }
                    // The buffer's position is left at the end of the data read. Callers read it
                    // by absolute index.
                    return new Pair2<>(dataBlock, signBlockPosition);
                }
            }
            comm += 1;
        }

        // Reached when no candidate within the scan range had a matching comment length.
        throw new IOException(StringDecoder.decode(""));
    }

    /**
     * Returns a view of the next size bytes of source, in the same byte order, and advances source
     * past them. The view shares the source's content, and the source's limit is restored
     * afterwards.
     */
    private static ByteBuffer getByteBuffer(ByteBuffer source, int size) {
        if (size < 0) {
            throw new IllegalArgumentException(StringDecoder.decode("") + size);
        }
        final int originalLimit = source.limit();
        final int finalPosition = source.position() + size;

        // The first test catches int overflow when size is added to the position.
        if (finalPosition < source.position() || finalPosition > originalLimit) {
            throw new BufferUnderflowException();
        }

        source.limit(finalPosition);
        try {
            ByteBuffer result = source.slice();
            result.order(source.order());
            source.position(finalPosition);
            return result;
        } finally {
            source.limit(originalLimit);
        }
    }
}
