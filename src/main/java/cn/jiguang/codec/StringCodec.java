package cn.jiguang.codec;

import android.util.Base64;

import guzzle.guzzle.strings.StringDecoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串编解码工具类
 * <p>
 * 提供多种字符串编码、解码和处理功能，包括Base64解码、
 * Hex编码、模式匹配过滤以及哈希计算等功能
 * </p>
 */
public class StringCodec {

    /**
     * 解码Base64字符串
     * <p>
     * 将Base64编码的字符串解码为原始字符串
     * </p>
     *
     * @param data 待解码的Base64字符串
     * @return 解码后的原始字符串
     */
    public static String decodeBase64(String data) {
        return new String(Base64.decode(data.getBytes(), Base64.NO_WRAP));
    }

    /**
     * 将字节数组转换为十六进制字符串
     * <p>
     * 此方法将输入的字节数组转换为十六进制字符串表示形式，
     * 每个字节被转换为两个十六进制字符
     * </p>
     *
     * @param bs 待转换的字节数组
     * @return 十六进制字符串，如果输入为null则返回空字符串
     */
    public static String toHex(byte bs[]) {
        if (bs == null)
            return "";
        final StringBuffer buff = new StringBuffer(bs.length * 2);
        for (byte b1 : bs) {
            appendHexByte(buff, b1);
        }
        return buff.toString();
    }

    /**
     * 将单个字节转换为两个十六进制字符并追加到缓冲区
     * <p>
     * 此方法将单个字节转换为其十六进制表示形式（两个字符），
     * 并将结果追加到StringBuffer中
     * </p>
     *
     * @param buff StringBuffer缓冲区，用于存储十六进制结果
     * @param b    待转换的字节
     */
    private static void appendHexByte(StringBuffer buff, byte b) {
        buff.append(StringDecoder.decode("").charAt((b >> 4) & 0x0F)).append(
                StringDecoder.decode("").charAt((b) & 0x0F));
    }

    /**
     * 根据模式过滤字符串
     * <p>
     * 此方法使用预定义的模式来过滤字符串，移除所有匹配的字符序列
     * </p>
     *
     * @param data 待过滤的字符串
     * @return 过滤后的字符串，如果输入为null或空白则返回空字符串
     */
    public static String stripPattern(String data) {
        if (isBlank(data)) {
            return "";
        }
        Pattern p = Pattern.compile(StringDecoder.decode(""));
        Matcher m = p.matcher(data);
        data = m.replaceAll("");
        return data;
    }

    /**
     * 检查字符串是否为空白
     * <p>
     * 此方法检查字符串是否为null、空字符串或仅包含空白字符的字符串
     * </p>
     *
     * @param data 待检查的字符串
     * @return 如果字符串为null、空字符串或仅包含空白字符则返回true，否则返回false
     */
    public static boolean isBlank(String data) {
        return ((data == null) || (data.length() == 0) || (data.trim().length() == 0));
    }

    /**
     * 计算字符串的摘要值
     * <p>
     * 此方法计算输入字符串的消息摘要，并将结果转换为十六进制格式
     * </p>
     *
     * @param data 待计算摘要的字符串
     * @return 摘要的十六进制表示，如果输入为空或计算失败则返回null
     */
    public static String digestString(String data) {
        if (data != null && !"".equals(data)) {
            MessageDigest mDigest;
            try {
                mDigest = MessageDigest.getInstance(StringDecoder.decode(""));
                mDigest.update(data.getBytes());
                return toHex(mDigest.digest());
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
        return null;
    }

}
