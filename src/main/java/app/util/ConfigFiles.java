/*
 * Finds and reads one configuration value, first from a per-id file in the app's private directory
 * and then from a JSON file in assets. The id is read from Hawk, with ConstantValues.valueOne as
 * the default, so the existence check and the read use the same id. All path builders start from
 * getConfigDir and join strings from StringFogHelper.decrypt with a name. hasValidConfig is a
 * separate gate: it needs the Hawk value to equal valueTwo and the key file to exist. loadConfig
 * catches every exception from either source and returns its default instead.
 */
package app.util;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ConstantHolder;
import app.core.StringFogHelper;

public class ConfigFiles {

    /**
     * Directory name passed to Context.getDir; every path built here is rooted under it, so
     * changing it moves all cached files at once.
     */
    private static final String cacheDirName = StringFogHelper.decrypt("");

    /**
     * 读取应用配置文件内容。
     *
     * @param context 上下文对象
     * @return 应用配置文件内容或默认值
     */
    public static String loadConfig(Context context) {
        // Default result, kept when neither source exists or when reading throws before content is
        // reassigned.
        String content = StringFogHelper.decrypt("");

        // Any IO, JSON or decryption exception from either reader is swallowed, so callers can't
        // tell a failed read from a missing config.
        try {
            // The cached file wins; assets are consulted only when no cached file exists for the
            // current id.
            if (hasCachedConfig(context)) {
                content = readEncryptedConfig(context);
            } else if (hasAssetConfig(context)) {
                content = readAssetConfig(context);
            }
        } catch (Exception ignore) {
        }

        return content;
    }

    /**
     * 检查是否有有效的应用配置文件。
     *
     * @param context 上下文对象
     * @return 是否存在有效的应用配置文件
     */
    public static boolean hasValidConfig(Context context) {
        boolean flag = false;

        // If nothing is stored under the key, Hawk returns valueOne, so the default state passes
        // only if valueOne equals valueTwo.
        if (Hawk.get(StringFogHelper.decrypt(""), ConstantHolder.ConstantValues.valueOne).equals(ConstantHolder.ConstantValues.valueTwo)) {
            // Same path getKeyFilePath returns, built from valueTwo through buildFilePath.
            File keyFile = new File(getKeyFilePath(context));

            if (keyFile.exists()) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * 获取应用配置文件的路径。
     *
     * @param context 上下文对象
     * @return 应用配置文件的路径
     */
    public static String getConfigPath(Context context) {
        // Joins directory and name with File, which inserts the separator itself, unlike
        // buildFilePath's raw string concatenation.
        File configPath = new File(getConfigDir(context), StringFogHelper.decrypt(""));
        return configPath.getAbsolutePath();
    }

    /**
     * 检查应用配置文件是否存在。
     *
     * @param context 上下文对象
     * @return 应用配置文件是否存在
     */
    private static boolean configFileExists(Context context) {
        // Tests the fixed name valueOne rather than the Hawk id, so this can disagree with
        // hasCachedConfig when a different id is stored.
        File configFile = new File(getConfigFilePath(context));
        return configFile.exists();
    }

    /**
     * 读取 Android assets 目录中的应用配置文件内容。
     *
     * @param context 上下文对象
     * @return Android assets 目录中的应用配置文件内容
     */
    private static String readAssetConfig(Context context) throws IOException, JSONException {
        InputStream inputStream = context.getAssets().open(ConstantHolder.ConstantValues.valueFive);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads until read returns -1 at end of stream, appending only the bytes actually read
        // each time.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        // The whole asset must parse as one JSON object; getString throws JSONException when the
        // key is absent, and loadConfig swallows it.
        JSONObject jsonObject = new JSONObject(outputStream.toString());
        return jsonObject.getString(StringFogHelper.decrypt(""));
    }

    /**
     * 检查是否有缓存的应用配置文件。
     *
     * @param context 上下文对象
     * @return 是否有缓存的应用配置文件
     */
    private static boolean hasCachedConfig(Context context) {
        String id = Hawk.get(StringFogHelper.decrypt(""), ConstantHolder.ConstantValues.valueOne);
        // Existence is tested on the buildFilePath path, while readEncryptedConfig reads a
        // different path built by buildEncryptedPath with valueFour appended.
        File configFile = new File(buildFilePath(context, id));

        return configFile.exists();
    }

    /**
     * 检查是否存在 Android assets 目录或应用配置文件。
     *
     * @param context 上下文对象
     * @return 是否存在 Android assets 目录或应用配置文件
     */
    public static boolean hasAnyConfig(Context context) {
        // Short-circuits, so the file check runs only when no asset config is found.
        return hasAssetConfig(context) || configFileExists(context);
    }

    /**
     * 读取加密的应用配置文件内容。
     *
     * @param context 上下文对象
     * @return 应用配置文件内容
     */
    private static String readEncryptedConfig(Context context) throws IOException, JSONException {
        String id = Hawk.get(StringFogHelper.decrypt(""), ConstantHolder.ConstantValues.valueOne);
        String encryptedPath = buildEncryptedPath(context, id);
        // CipherUtils receives the encrypted path with valueFour appended and returns the
        // decrypted bytes.
        byte[] decryptedBytes = CipherUtils.decryptToBytes(encryptedPath + ConstantHolder.ConstantValues.valueFour);
        // Decodes with the platform default charset.
        String retString = new String(decryptedBytes);

        JSONObject jsonObject = new JSONObject(retString);
        return jsonObject.getString(StringFogHelper.decrypt(""));
    }

    /**
     * 获取缓存的应用配置文件的路径。
     *
     * @param context 上下文对象
     * @return 缓存的应用配置文件的路径
     */
    public static String getConfigFilePath(Context context) {
        return buildFilePath(context, ConstantHolder.ConstantValues.valueOne);
    }

    /**
     * 获取缓存的应用配置文件所在目录的路径。
     *
     * @param context 上下文对象
     * @return 缓存的应用配置文件所在目录的路径
     */
    private static String getConfigDir(Context context) {
        // getDir creates the directory when it is absent, with MODE_PRIVATE.
        File cacheDir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
        return cacheDir.getAbsolutePath();
    }

    /**
     * 检查是否存在 Android assets 目录中的应用配置文件。
     *
     * @param context 上下文对象
     * @return 是否存在 Android assets 目录中的应用配置文件
     */
    private static boolean hasAssetConfig(Context context) {
        return AssetLookup.exists(context, "", StringFogHelper.decrypt(""));
    }

    /**
     * 获取缓存的密钥文件的路径。
     *
     * @param context 上下文对象
     * @return 缓存的密钥文件的路径
     */
    public static String getKeyFilePath(Context context) {
        return buildFilePath(context, ConstantHolder.ConstantValues.valueTwo);
    }

    /**
     * 构建缓存的应用配置文件或密钥文件的路径。
     *
     * @param context 上下文对象
     * @param name    应用配置文件或密钥文件的名称
     * @return 缓存的应用配置文件或密钥文件的路径
     */
    public static String buildFilePath(Context context, String name) {
        // Plain concatenation of directory, prefix, name and suffix; no separator is added beyond
        // those strings.
        return getConfigDir(context) + StringFogHelper.decrypt("") + name + StringFogHelper.decrypt("");
    }

    /**
     * 获取应用配置文件或密钥文件所在的目录路径。
     *
     * @param convertValue 应用配置文件或密钥文件的名称
     * @return 应用配置文件或密钥文件所在的目录路径
     */
    public static String getParentPath(String convertValue) {
        // Keeps everything up to and including the last '/', so "a/b/c.txt" gives "a/b/"; with no
        // '/', lastIndexOf is -1 and substring(0, 0) is "".
        int offset = convertValue.lastIndexOf('/');
        // replaceFirst treats its first argument as a regular expression, while replace matches
        // literally.
        return convertValue.substring(0, offset + 1)
                .replaceFirst(StringFogHelper.decrypt(""), StringFogHelper.decrypt(""))
                .replace(StringFogHelper.decrypt(""), StringFogHelper.decrypt(""));
    }

    /**
     * 构建加密的应用配置文件或密钥文件的路径。
     *
     * @param context 上下文对象
     * @param name    应用配置文件或密钥文件的名称
     * @return 加密的应用配置文件或密钥文件的路径
     */
    public static String buildEncryptedPath(Context context, String name) {
        // Same leading parts as buildFilePath, followed by the parent path of valueThree.
        return getConfigDir(context) + StringFogHelper.decrypt("") + name + StringFogHelper.decrypt("") + getParentPath(ConstantHolder.ConstantValues.valueThree);
    }

    /**
     * 构建加密的应用配置文件的密钥值的路径。
     *
     * @param context 上下文对象
     * @return 加密的应用配置文件的密钥值的路径
     */
    public static String buildEncryptedKeyPath(Context context) {
        return getConfigDir(context) + StringFogHelper.decrypt("") + ConstantHolder.ConstantValues.valueTwo + StringFogHelper.decrypt("") + getParentPath(ConstantHolder.ConstantValues.valueThree);

    }
}
