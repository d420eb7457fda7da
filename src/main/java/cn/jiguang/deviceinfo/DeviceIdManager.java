/*
 * Resolves a device identifier and merges lists of DeviceIds records. getDeviceId passes
 * ResultCache.fetchWithCache an anonymous source that reads and writes the static cachedDeviceId
 * and otherwise calls resolveDeviceId, which tries a stored property, then a reflective lookup
 * below API 26, then RomInfo.getRomName. getAccountList combines AccountStore.loadAccounts with
 * the RomInfo records, filling gaps through findMatchingAccount and updateAccount, keyed by
 * matchAccountField's codes 0 deviceId, 1 oaid, 2 androidId.
 */
package cn.jiguang.deviceinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.config4.ResultCache;
import cn.jiguang.deviceid2.DeviceIds;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import stringcodec.core.runtime.StringDecoder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceIdManager {
    /**
     * Last String saved by the cache source in getDeviceId; loadDefault returns it, and it starts
     * as the empty string.
     */
    public static String cachedDeviceId = "";

    /**
     * Returns the first match in list order, or null for a null or empty list, an empty
     * searchValue or no match; the empty guard keeps equals from being called on null.
     */
    private static DeviceIds findMatchingAccount(String searchValue, int fieldType, List<DeviceIds> accounts) {
        if (accounts != null && !accounts.isEmpty() && !TextUtils.isEmpty(searchValue)) {
            Iterator<DeviceIds> iterator = accounts.iterator();

            while (iterator.hasNext()) {
                DeviceIds account = iterator.next();
                if (matchAccountField(searchValue, fieldType, account)) {
                    return account;
                }
            }
        }
        return null;
    }

    public static String getDeviceId(final Context ctx) {
        Object result = ResultCache.fetchWithCache(ctx, 1012, new ResultCache.CacheSource() {
            @Override
            public Object loadDefault() {
                return DeviceIdManager.cachedDeviceId;
            }

            @Override
            public Object fetchRemote() {
                return DeviceIdManager.resolveDeviceId(ctx);
            }

            @Override
            public void saveResult(Object data) {
                if (data instanceof String) {
                    DeviceIdManager.cachedDeviceId = (String) data;
                }
            }
        });
        // A result that ResultCache.isEmpty2 rejects becomes the empty string; anything else is
        // cast to String.
        return ResultCache.isEmpty2(result) ? "" : (String) result;
    }

    /**
     * Prefers the stored property; if that is empty, returns the first non-empty deviceId among
     * the ROM records, and only then defaultId, which may itself be null.
     */
    public static String getSavedId(Context ctx, String defaultId) {
        String saved = SdkUtils.getPropertyValue(ctx, "");
        if (TextUtils.isEmpty(saved)) {
            List accounts = RomInfo.collectAllRomInfo(ctx);
            saved = defaultId;
            if (accounts != null && !accounts.isEmpty()) {
                Iterator iterator = accounts.iterator();

                while (iterator.hasNext()) {
                    DeviceIds account = (DeviceIds) iterator.next();
                    if (!TextUtils.isEmpty(account.deviceId)) {
                        return account.deviceId;
                    }
                }
            }
        }
        return saved;
    }

    /**
     * Copies oaid and androidId from sourceAccount onto the first match only and returns the same
     * mutated list, or null when the list is null or empty, searchValue is empty or the source is
     * null.
     */
    private static List<DeviceIds> updateAccount(String searchValue, int fieldType, List<DeviceIds> targetAccounts, DeviceIds sourceAccount) {
        if (targetAccounts != null && !targetAccounts.isEmpty() && !TextUtils.isEmpty(searchValue) && sourceAccount != null) {
            Iterator iterator = targetAccounts.iterator();

            while (iterator.hasNext()) {
                DeviceIds account = (DeviceIds) iterator.next();
                if (matchAccountField(searchValue, fieldType, account)) {
                    account.oaid = sourceAccount.oaid;
                    account.androidId = sourceAccount.androidId;
                    break;
                }
            }
            return targetAccounts;
        } else {
            return null;
        }
    }

    private static boolean isValidImei(String imei) {
        // Length is counted before trimming, so 13 digits with two leading spaces (15 characters)
        // pass while 13 digits alone fail.
        return !TextUtils.isEmpty(imei) && imei.trim().length() != 0 && imei.length() >= 14;
    }

    private static boolean matchAccountField(String searchValue, int fieldType, DeviceIds account) {
        // Any other code never matches; callers ensure searchValue is non-null before this is
        // reached.
        switch (fieldType) {
            case 0:
                if (searchValue.equals(account.deviceId)) {
                    return true;
                }
                break;
            case 1:
                if (searchValue.equals(account.oaid)) {
                    return true;
                }
                break;
            case 2:
                if (searchValue.equals(account.androidId)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Saved records win when any non-empty one exists; otherwise a ROM-derived list is built,
     * which is null only if there is no usable current record and collectAllRomInfo gave null.
     */
    public static List<DeviceIds> getAccountList(Context ctx) {
        DeviceIds romInfo = RomInfo.collectRomInfo(ctx);
        List savedAccounts = AccountStore.loadAccounts(ctx);
        List romAccounts = RomInfo.collectAllRomInfo(ctx);

        int i;
        DeviceIds matched;
        if (savedAccounts != null && !savedAccounts.isEmpty()) {
            // Walks backwards so that removing index i never shifts records still to be visited.
            for (i = savedAccounts.size() - 1; i >= 0; --i) {
                DeviceIds empty = (DeviceIds) savedAccounts.get(i);
                if (empty.isEmpty()) {
                    savedAccounts.remove(i);
                }
            }
        }

        if (savedAccounts != null && !savedAccounts.isEmpty()) {
            Iterator iterator = savedAccounts.iterator();

            while (iterator.hasNext()) {
                DeviceIds savedAccount = (DeviceIds) iterator.next();
                // Records with only an oaid borrow deviceId from the ROM record with that oaid;
                // records with only a deviceId borrow oaid and androidId; complete or blank ones
                // are left untouched.
                if (TextUtils.isEmpty(savedAccount.deviceId) && !TextUtils.isEmpty(savedAccount.oaid)) {
                    matched = findMatchingAccount(savedAccount.oaid, 1, romAccounts);
                    if (matched != null) {
                        savedAccount.deviceId = matched.deviceId;
                    }
                } else if (TextUtils.isEmpty(savedAccount.oaid) && !TextUtils.isEmpty(savedAccount.deviceId)) {
                    matched = findMatchingAccount(savedAccount.deviceId, 0, romAccounts);
                    if (matched != null) {
                        savedAccount.oaid = matched.oaid;
                        savedAccount.androidId = matched.androidId;
                    }
                }
            }
            return savedAccounts;
        } else if (romInfo != null && !romInfo.isEmpty()) {
            // Example: ROM list [A{d1, o1}] and current {d1, o2} gives two entries, while {d1, o1}
            // or {d1, no oaid} returns the list unchanged.
            if (romAccounts != null && romAccounts.size() == 1) {
                if (!TextUtils.isEmpty(romInfo.deviceId) && romInfo.deviceId.equals(((DeviceIds) romAccounts.get(0)).deviceId)) {
                    if (!TextUtils.isEmpty(romInfo.oaid) && !romInfo.oaid.equals(((DeviceIds) romAccounts.get(0)).oaid)) {
                        romAccounts.add(romInfo);
                    } else {
                        return romAccounts;
                    }
                } else {
                    // A shared oaid under a different or empty deviceId is blanked together with
                    // androidId so it is not listed twice; a record left empty by this is not
                    // added.
                    if (!TextUtils.isEmpty(romInfo.oaid) && romInfo.oaid.equals(((DeviceIds) romAccounts.get(0)).oaid)) {
                        romInfo.oaid = "";
                        romInfo.androidId = "";
                        if (romInfo.isEmpty()) {
                            return romAccounts;
                        }
                    }
                    romAccounts.add(romInfo);
                }
            } else {
                // For a null, empty or multi-record list, a current record with an empty or
                // unknown deviceId is appended, creating the list if needed.
                matched = findMatchingAccount(romInfo.deviceId, 0, romAccounts);
                if (matched == null) {
                    if (romAccounts == null) {
                        romAccounts = new ArrayList();
                    }
                    romAccounts.add(romInfo);
                    return romAccounts;
                }

                // The match is filled only when it lacks an oaid and no record already holds the
                // current one (an empty current oaid also passes); updateAccount cannot return
                // null here since a match implies a non-empty list and deviceId.
                if (TextUtils.isEmpty(matched.oaid) && findMatchingAccount(romInfo.oaid, 1, romAccounts) == null) {
                    romAccounts = updateAccount(romInfo.deviceId, 0, romAccounts, romInfo);
                }
            }
        }
        return romAccounts;
    }

    public static String resolveDeviceId(Context ctx) {
        return resolveDeviceIdFromStorage(ctx);
    }

    /**
     * A stored value passing isValidImei wins; otherwise, below API 26, the system lookup replaces
     * it and any non-empty result is returned unchecked, while on API 26 and up a non-empty stored
     * value is returned as is. Only an empty value falls through to RomInfo.getRomName, which must
     * pass isValidImei or the empty string is returned.
     */
    private static String resolveDeviceIdFromStorage(Context ctx) {

        String deviceId = SdkUtils.getPropertyValue(ctx, "");
        if (isValidImei(deviceId)) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + deviceId);
        } else {
            if (Build.VERSION.SDK_INT < 26) {
                deviceId = getDeviceIdFromSystem(ctx);
            }

            if (TextUtils.isEmpty(deviceId)) {
                String romName = RomInfo.getRomName(ctx);
                if (isValidImei(romName)) {
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + romName);
                    return romName;
                }
                return "";
            }

            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + deviceId);
        }
        return deviceId;
    }

    /**
     * Returns null if the Android Q check passes, the permission is missing or anything throws,
     * which is logged as a warning. Otherwise it calls a reflectively found static two-String
     * method with one key and returns any non-blank result unchecked; if blank, a second key's
     * value is split and the first of its first two parts passing isValidImei is returned, e.g. a
     * 10-character then a 15-character part yields the second.
     */
    @TargetApi(23)
    private static String getDeviceIdFromSystem(Context ctx) {
        try {
            if (JConstants.isAndroidQ(ctx, false, StringDecoder.decode(""))) {
                return null;
            }

            if (!SdkUtils.hasPermission(ctx, StringDecoder.decode(""))) {
                return null;
            }

            Class targetClass = Class.forName(StringDecoder.decode(""));
            Method method = targetClass.getMethod(StringDecoder.decode(""), String.class, String.class);
            String sim0 = (String) method.invoke(null, StringDecoder.decode(""), "");
            if (TextUtils.isEmpty(sim0) || sim0.trim().length() == 0) {
                sim0 = (String) method.invoke(null, StringDecoder.decode(""), "");
                if (!TextUtils.isEmpty(sim0)) {
                    String[] parts = sim0.split(StringDecoder.decode(""));
                    if (parts != null && parts.length > 0) {
                        if (isValidImei(parts[0])) {
                            return parts[0];
                        }

                        if (parts.length > 1 && isValidImei(parts[1])) {
                            return parts[1];
                        }
                    }
                }
            } else {
                return sim0;
            }

            return null;
        } catch (Throwable tr) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + tr.getMessage());
        }
        return null;
    }
}
