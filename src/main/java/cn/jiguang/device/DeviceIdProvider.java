/*
 * Resolves a device identifier through a chain of sources and caches the first valid one in
 * preferences. getDeviceId tries the Base64-encoded cached value first, then resolveStoredId,
 * which checks the custom id and the SIM-derived value from DeviceInfo before falling back to
 * getFallbackId. The fallback prefers a hashed device id when a report is due, and otherwise uses
 * getPersistentId. That method reads a plain preference, then a second preference mirrored in an
 * external-storage file, or a random UUID kept in preferences. Every candidate must pass isValidId
 * in resolveStoredId, and an empty string means no valid source was found.
 */
package cn.jiguang.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.log3.Logger2;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.FileUtils;
import cn.jiguang.util2.StringUtils2;

import obfuscator.runtime.strings.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceIdProvider {

    /**
     * isValidId rejects any candidate that starts with one of these prefixes.
     */
    private static List<String> invalidPrefixes = new ArrayList<>();

    static {
        invalidPrefixes.add(StringDecoder.decode(""));
        invalidPrefixes.add(StringDecoder.decode(""));
        invalidPrefixes.add(StringDecoder.decode(""));
        invalidPrefixes.add(StringDecoder.decode(""));
    }

    private static String getSuffixedId() {
        String externalStoragePath = cn.jiguang.util2.DeviceInfo.getExternalStoragePath();
        // Yields null when there is no external storage path, which leaves generateFileId working
        // with a null file.
        return externalStoragePath == null ? null : externalStoragePath + StringDecoder.decode("");
    }

    public static String getDeviceId(Context context) {
        // The cached id is stored Base64-encoded
        String storedValue = PreferenceStore.getValue(context, ConfigItem.stringWithPrefixAlt());
        // A null or empty stored value is not decoded, and isValidId then judges it as is.
        if (!TextUtils.isEmpty(storedValue)) {
            storedValue = new String(Base64.decode(storedValue, Base64.NO_WRAP));
        }

        if (isValidId(storedValue)) {
            return storedValue;
        }

        String resolvedId = resolveStoredId(context);
        if (!TextUtils.isEmpty(resolvedId)) {
            // Only a non-empty result is cached; an empty result leaves the preference unchanged,
            // so the next call repeats the whole resolution.
            PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.stringWithPrefixAlt().setValue(Base64.encodeToString(resolvedId.getBytes(), Base64.NO_WRAP))});
        }

        return resolvedId;
    }

    private static boolean isValidId(String id) {
        if (!StringUtils2.matchesFormat(id)) {
            return false;
        } else if (id.length() < 10) {
            return false;
        } else {
            for (String prefix : invalidPrefixes) {
                if (id.startsWith(prefix)) {
                    return false;
                }
            }

            return true;
        }
    }

    private static String resolveStoredId(Context context) {
        try {
            String customId = DeviceInfo.getInstance(context).customId;

            if (isValidId(customId)) {
                return customId;
            }

            String simInfo = DeviceInfo.getInstance(context).simInfo;
            // The SIM value is also rejected when its lowercase form equals one fixed string.
            if (isValidId(simInfo) && !StringDecoder.decode("").equals(simInfo.toLowerCase(Locale.getDefault()))) {
                return simInfo;
            }

            String fallbackId = getFallbackId(context);
            return isValidId(fallbackId) ? fallbackId : "";
        } catch (Exception e) {
            Logger2.debug(StringDecoder.decode(""), "", e);
            String persistentId = getPersistentId(context);
            return isValidId(persistentId) ? persistentId : "";
        }
    }

    private static String getFallbackId(Context context) {
        String deviceId = "";
        // The hashed id is consulted only when a report is due; otherwise deviceId stays empty and
        // fails isValidId.
        if (ReportHelper.isReportDue(context)) {
            deviceId = cn.jiguang.util2.DeviceInfo.getHashedDeviceId(context);
        }

        if (isValidId(deviceId)) {
            return deviceId;
        } else {
            String persistentId = getPersistentId(context);
            // The single space returned on null is shorter than 10 characters, so the check in
            // resolveStoredId turns it into an empty string.
            return persistentId == null ? " " : persistentId;
        }
    }

    private static String getPersistentId(Context context) {
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
        String preference = PreferenceStore.getValue(context, ConfigItem.stringPlain());
        // Order: the plain preference first, then a random id when no external storage is mounted,
        // then the second preference or the file.
        if (!StringUtils2.isBlank(preference)) {
            return preference;
        } else if (!cn.jiguang.util2.DeviceInfo.isExternalStorageMounted()) {
            return generateRandomId(context);
        } else {
            String alt = PreferenceStore.getValue(context, ConfigItem.stringPlainAlt());
            if (TextUtils.isEmpty(alt)) {
                // On API 23 and above both permissions must be granted before the file is used;
                // otherwise a random id stored in preferences is returned.
                if (Build.VERSION.SDK_INT >= 23 && (!cn.jiguang.util2.DeviceInfo.isPermissionGranted(context, StringDecoder.decode("")) || !cn.jiguang.util2.DeviceInfo.isPermissionGranted(context, StringDecoder.decode("")))) {
                    return generateRandomId(context);
                }

                alt = generateFileId(context);
            }

            return alt;
        }
    }

    private static String generateFileId(Context context) {
        String suffixedId = getSuffixedId();
        File file = null;
        if (!StringUtils2.isBlank(suffixedId)) {
            file = new File(suffixedId);
        }

        String fileString = FileUtils.readFileString(file);
        // Existing file content is adopted and copied into the preference, so later calls find it
        // without reading the file.
        if (!TextUtils.isEmpty(fileString)) {
            PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.stringPlainAlt().setValue(fileString)});
            Logger2.info(StringDecoder.decode(""), StringDecoder.decode("") + fileString);
            return fileString;
        } else {
            // A new id is a hex hash of a name-based UUID built from the current time in
            // milliseconds; it is stored in the preference and written to the file.
            String hashString = StringUtils2.hashToHex(UUID.nameUUIDFromBytes(("" + System.currentTimeMillis()).getBytes()).toString());
            PreferenceStore.putAll(context, new ConfigItem[]{ConfigItem.stringPlainAlt().setValue(hashString)});
            FileUtils.writeEncodedToFile(file, hashString);
            return hashString;
        }
    }

    private static String generateRandomId(Context context) {
        ConfigItem<String> configItem = ConfigItem.stringPlain();
        String stored = PreferenceStore.loadValue(context, configItem);
        // The UUID is generated only once and stored under the same config item that
        // getPersistentId checks first.
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            PreferenceStore.putAll(context, new ConfigItem[]{configItem.setValue(stored)});
        }

        return stored;
    }
}
