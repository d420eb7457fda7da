package cn.jiguang.codec;

import android.util.Base64;

import cn.jiguang.log2.Logger2;

import guzzle.guzzle.strings.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密工具类
 * 提供基于对称加密的数据加密和解密功能
 * 支持Base64编码和自定义密钥生成
 */
public class CipherUtils {

    /**
     * 通过反射创建对象实例
     * 用于动态创建各种Java对象
     * 
     * @param clazz 要实例化的类
     * @param argv 构造函数参数值数组
     * @param argTypes 构造函数参数类型数组
     * @return 创建的对象实例
     * @throws IllegalAccessException 访问异常
     * @throws InstantiationException 实例化异常
     * @throws NoSuchMethodException 方法不存在异常
     * @throws InvocationTargetException 调用目标异常
     */
    private static <T> T createInstance(Class<T> clazz, Object[] argv, Class<?>[] argTypes)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return clazz.getConstructor(argTypes).newInstance(argv);
    }

    /**
     * 解密字符串
     * 对Base64编码的密文进行解密，密钥同时用作初始化向量
     * 
     * @param data 待解密的Base64编码字符串
     * @param key 解密密钥
     * @return 解密后的明文字符串，解密失败时返回空字符串
     */
    public static String decrypt(String data, String key) {
        String dectyptStr = "";
        try {
            byte[] plaintext = CipherUtils.decryptFromBase64(data, key, key);
            dectyptStr = new String(plaintext);
        } catch (Throwable e) {
            Logger2.warn("", StringDecoder.decode(""));
        }
        return dectyptStr;
    }

    /**
     * 加密字节数组并返回Base64字符串
     * 对输入的字节数组进行加密，然后转换为Base64编码字符串
     * 
     * @param clearTextBytes 待加密的明文字节数组
     * @param secretKey 加密密钥
     * @param vector 初始化向量
     * @return Base64编码的密文字符串
     */
    public static String encryptToBase64(byte[] clearTextBytes, String secretKey, String vector) {
        byte[] encryptedBytes = crypt(clearTextBytes, secretKey, vector, true);
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    /**
     * 创建IV参数规范对象
     * 用于创建初始化向量参数规范
     * 
     * @param ivByteStr 初始化向量字节数组
     * @return IvParameterSpec对象，创建失败时返回null
     */
    private static IvParameterSpec createIvSpec(byte[] ivByteStr) {
        IvParameterSpec ivSpec = null;
        try {
            ivSpec = createInstance(IvParameterSpec.class, new Object[]{ivByteStr}, new Class[]{byte[].class});
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ivSpec;
    }

    /**
     * 从Base64编码字符串解密字节数组
     * 先对Base64字符串解码，然后进行解密
     * 
     * @param encryptedDataInBase64 Base64编码的加密数据
     * @param secretKey 解密密钥
     * @param vector 初始化向量
     * @return 解密后的明文字节数组
     */
    public static byte[] decryptFromBase64(String encryptedDataInBase64, String secretKey, String vector) {
        byte[] encryptedBytes = Base64.decode(encryptedDataInBase64, Base64.NO_WRAP);
        byte[] decryptedBytes = crypt(encryptedBytes, secretKey, vector, false);
        return decryptedBytes;
    }

    /**
     * 执行加密或解密操作
     * 这是加密解密的核心方法
     * 
     * @param clearTextBytes 待加密或解密的字节数组
     * @param secretKey 加密密钥
     * @param vector 初始化向量
     * @param encrypt 是否为加密操作，true为加密，false为解密
     * @return 加密或解密后的字节数组，失败时返回null
     */
    synchronized public static byte[] crypt(byte[] clearTextBytes, String secretKey, String vector, boolean encrypt) {
        if (secretKey == null) {
            return null;
        }
        try {
            byte[] sKeyBytes = buildKey(secretKey, StringDecoder.decode(""));
            SecretKeySpec secretKeySpec = new SecretKeySpec(sKeyBytes, StringDecoder.decode(""));
            IvParameterSpec iv = createIvSpec(vector.getBytes(StringDecoder.decode("")));
            Cipher cipher = Cipher.getInstance(StringDecoder.decode(""));
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKeySpec, iv);
            return cipher.doFinal(clearTextBytes);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 构建加密密钥
     * 将字符串密钥按前后两半编码后拼接为字节数组，长度为密钥字符串的长度
     * 
     * @param key 原始密钥字符串
     * @param encoding 字符编码
     * @return 构建好的密钥字节数组
     * @throws UnsupportedEncodingException 编码异常
     */
    private static byte[] buildKey(String key, String encoding) throws UnsupportedEncodingException {
        byte[] sKeyBuffer = new byte[key.length()];
        byte[] sKeyByte1 = key.substring(0, key.length() / 2).getBytes(encoding);
        byte[] sKeyByte2 = key.substring(key.length() / 2).getBytes(encoding);
        System.arraycopy(sKeyByte1, 0, sKeyBuffer, 0, sKeyByte1.length);
        System.arraycopy(sKeyByte2, 0, sKeyBuffer, sKeyByte1.length, sKeyByte2.length);
        return sKeyBuffer;
    }

}
