/*
 * Gathers device identifiers and a ROM label from Android system properties. Every property read
 * goes through getProperty into readSystemProperty, which calls a platform class by reflection and
 * gives an empty string on any failure. collectAllRomInfo reads one or two properties and splits
 * their joined value into entries. It then calls findVendorName, findVersionName and findOsName,
 * each gated by an EventRuleManager event code, and splits their separator-joined results back
 * into one DeviceIds per entry. collectRomInfo instead fills a single DeviceIds from SdkUtils
 * getters, and getRomName returns the first non-empty value from a fixed key list. No state is
 * kept between calls.
 */
package cn.jiguang.deviceinfo;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.deviceid2.DeviceIds;
import cn.jiguang.log.Logger2;
import cn.jiguang.rom.RomKeys;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.rules.EventRuleManager;
import stringcodec.core.decode.StringDecoder;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * All members are static; RomKeys.getKey(group, index) supplies every property key, with group 0
 * used by findVendorName, 1 by findOsName, 2 by getRomName, 3 by findVersionName and 4 by
 * collectAllRomInfo.
 */
public class RomInfo {

    /**
     * Returns null when SdkUtils.isAndroidQ reports true; otherwise each field starts as an empty
     * string and is overwritten only when its event code is allowed, so a disallowed field ends up
     * empty rather than null.
     */
    public static DeviceIds collectRomInfo(Context mContext) {
        if (SdkUtils.isAndroidQ(mContext,false, StringDecoder.decode(""))) {
            return null;
        }
        DeviceIds ids = new DeviceIds();
        ids.oaid = "";
        // Event code 1025 gates oaid, 1023 gates androidId and 1024 gates deviceId;
        // collectAllRomInfo uses the same pairing.
        if (EventRuleManager.getInstance().canReportEvent(1025)) {
            ids.oaid = SdkUtils.getSettingValue(mContext, "");
        }
        ids.androidId = "";
        if (EventRuleManager.getInstance().canReportEvent(1023)) {
            ids.androidId = SdkUtils.getSettingString(mContext, "");
        }
        ids.deviceId = "";
        if (EventRuleManager.getInstance().canReportEvent(1024)) {
            ids.deviceId = SdkUtils.getPropertyValue(mContext, "");
        }
        return ids;

    }

    /**
     * Routes every read in this class through readSystemProperty, so a failed lookup surfaces as
     * an empty string instead of an exception.
     */
    public static String getProperty(Context mContext, String key) {
        String string = RomInfo.readSystemProperty(mContext, key);
        return string;
    }

    public static ArrayList<DeviceIds> collectAllRomInfo(Context mContext) {
        // Key (4,1) is optional: its value is joined after the (4,0) value with a decoded
        // separator only when non-empty, so a device with only one value yields a single entry
        // after the split below.
        String deviceIdInfo2 = getProperty(mContext, RomKeys.getKey(4, 1));
        String deviceIdInfo = getProperty(mContext, RomKeys.getKey(4, 0));
        if (deviceIdInfo2 != null && !TextUtils.isEmpty(deviceIdInfo2)) {
            deviceIdInfo = deviceIdInfo + StringDecoder.decode("") + deviceIdInfo2;
        }

        // An empty combined value leaves split null, which is counted as one entry, and the finder
        // methods then return null because they reject a null array. String.split drops trailing
        // empty strings, so a value made only of separators gives a zero-length array and the
        // method returns null at the next check.
        String[] split = TextUtils.isEmpty(deviceIdInfo) ? null : deviceIdInfo.split(StringDecoder.decode(""));
        int count = split == null ? 1 : split.length;
        if (count == 0) {
            return null;
        }

        final ArrayList<DeviceIds> result = new ArrayList<>();

        String deviceId = null;
        String androidId = null;
        String oaid = null;
        // Each finder runs only if its event code is allowed, otherwise its value stays null and
        // the matching field in every item is left unset. findVendorName's result is stored as
        // deviceId, findVersionName's as androidId and findOsName's as oaid.
        if(EventRuleManager.getInstance().canReportEvent(1024)) {
            deviceId = findVendorName(mContext, split);
        }
        if(EventRuleManager.getInstance().canReportEvent(1023)) {
            androidId = findVersionName(mContext, split);
        }
        if(EventRuleManager.getInstance().canReportEvent(1025)) {
            oaid = findOsName(mContext, split);
        }
        // One entry gives one item whose trimmed deviceId passes through checkValidLength, so a
        // value shorter than 14 characters becomes null. androidId and oaid are copied only when
        // the combined value differs, ignoring case, from a decoded marker string.
        if (count == 1) {
            DeviceIds item = new DeviceIds();
            item.deviceId = checkValidLength(deviceId == null ? deviceId : deviceId.trim());
            if (!StringDecoder.decode("").equalsIgnoreCase(deviceIdInfo)) {
                item.androidId = androidId == null ? androidId : androidId.trim();
                item.oaid = oaid == null ? oaid : oaid.trim();
            }
            result.add(item);
        } else {
            // For two or more entries each finder result is split with the decoded separator, and
            // index i of each array feeds item i. The loop bound is fixed at 2, so entries past
            // the second produce no item and the list holds exactly two items on this path.
            String[] deviceIds = deviceId == null ? null : deviceId.split(StringDecoder.decode(""));
            String[] oaids = oaid == null ? null : oaid.split(StringDecoder.decode(""));
            String[] androidIds = androidId == null ? null : androidId.split(StringDecoder.decode(""));
            for (int i = 0; i < 2; i++) {
                DeviceIds item = new DeviceIds();
                // The length checks cover a finder result with fewer parts than entries; a result
                // with no separator yields one part, so item 1 gets no deviceId.
                if (deviceIds != null && i < deviceIds.length) {
                    item.deviceId = checkValidLength(deviceIds[i]);
                }
                // As in the single-entry case, oaid and androidId are filled only for an entry
                // that differs from the decoded marker, while deviceId is filled regardless of the
                // entry.
                if (!StringDecoder.decode("").equalsIgnoreCase(split[i])) {
                    if (oaids != null && i < oaids.length) {
                        item.oaid = oaids[i];
                    }
                    if (androidIds != null && i < androidIds.length) {
                        item.androidId = androidIds[i];
                    }
                }
                result.add(item);
            }
        }
        return result;

    }

    /**
     * Null or empty input is returned unchanged; any other string shorter than 14 characters
     * becomes null, so a 10-character value gives null and a 15-character value is returned as is.
     */
    public static String checkValidLength(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        if (data.length() < 14) {
            return null;
        }
        return data;
    }

    /**
     * Checks keys (2,0) through (2,14) in order and returns the first non-empty value, lower-cased
     * for indices 0 to 6 and upper-cased for 7 to 14. When every key is empty it returns the last
     * value read, which is then null or empty.
     */
    public static String getRomName(Context context) {
        // A null context is only logged and the reads go on; readSystemProperty turns each
        // resulting null-pointer failure into an empty string, so the method returns an empty
        // value.
        if (context == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        String sub = RomKeys.getKey(2, 0);
        String val = getProperty(context, sub);

        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 1);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 2);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 3);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 4);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 5);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        sub = RomKeys.getKey(2, 6);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toLowerCase();
        }
        // From this key onward a matched value is upper-cased instead of lower-cased.
        sub = RomKeys.getKey(2, 7);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 8);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 9);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 10);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 11);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 12);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 13);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }
        sub = RomKeys.getKey(2, 14);
        val = getProperty(context, sub);
        if (!TextUtils.isEmpty(val)) {
            return val.toUpperCase();
        }

        return val;

    }

    /**
     * Tries a fixed sequence of property keys until one of them yields a usable value.
     */
    private static String findVendorName(Context mContext, String[] split) {
        // A null or empty split array means there are no entries, so the whole chain is skipped
        // and null is returned.
        if (split == null || split.length == 0) {
            return null;
        }
        // length, the number of entries, decides whether a second part is joined or a decoded
        // padding string is added, so that with several entries the result can split into more
        // than one part.
        int length = split.length;
        // Key (0,2) backs up (0,0); with several entries the (0,1) value is joined after a decoded
        // separator as a second part.
        String val = getProperty(mContext, RomKeys.getKey(0, 0));
        if (TextUtils.isEmpty(val)) {
            val = getProperty(mContext, RomKeys.getKey(0, 2));
        }
        if (length > 1) {
            val = val + StringDecoder.decode("") + getProperty(mContext, RomKeys.getKey(0, 1));
        }
        // Most later tests have this shape: a candidate counts as unusable when nothing remains
        // after trimming and deleting a decoded substring, so a candidate holding only that
        // substring still moves on. Each deeper level is reached only if every level above it
        // failed.
        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
            val = getProperty(mContext, RomKeys.getKey(0, 3)) + StringDecoder.decode("")
                    + getProperty(mContext, RomKeys.getKey(0, 4));
            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                val = getProperty(mContext, RomKeys.getKey(0, 6));
                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                    // Among keys (0,8), (0,9) and (0,10): a set (0,9) pairs with (0,10) when that
                    // is set, otherwise it follows (0,8); an empty (0,9) leaves (0,8) joined with
                    // (0,10).
                    String val1 = getProperty(mContext, RomKeys.getKey(0, 8));
                    String val2 = getProperty(mContext, RomKeys.getKey(0, 9));
                    String val3 = getProperty(mContext, RomKeys.getKey(0, 10));
                    if (!TextUtils.isEmpty(val2)) {
                        if (!TextUtils.isEmpty(val3)) {
                            val = val2 + StringDecoder.decode("") + val3;
                        } else {
                            val = val1 + StringDecoder.decode("") + val2;
                        }
                    } else {
                        val = val1 + StringDecoder.decode("") + getProperty(mContext, RomKeys.getKey(0, 10));
                    }
                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                        val = getProperty(mContext, RomKeys.getKey(0, 36)) + StringDecoder.decode("")
                                + getProperty(mContext, RomKeys.getKey(0, 37));
                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                            // Key (0,21) is kept only with a prefix in front, taken from (0,20)
                            // when set and from (0,22) otherwise.
                            val = getProperty(mContext, RomKeys.getKey(0, 21));
                            if (!TextUtils.isEmpty(val)) {
                                String prefix = getProperty(mContext, RomKeys.getKey(0, 20));
                                if (TextUtils.isEmpty(prefix)) {
                                    val = getProperty(mContext, RomKeys.getKey(0, 22)) + StringDecoder.decode("") + val;
                                } else {
                                    val = prefix + StringDecoder.decode("") + val;
                                }
                            }
                            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                val = getProperty(mContext, RomKeys.getKey(0, 11));
                                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                    // (0,14) is preferred over (0,13) as the first part, joined
                                    // with (0,15) as the second.
                                    String first = getProperty(mContext, RomKeys.getKey(0, 14));
                                    val = (TextUtils.isEmpty(first) ? getProperty(mContext, RomKeys.getKey(0, 13)) : first)
                                            + StringDecoder.decode("") + getProperty(mContext, RomKeys.getKey(0, 15));
                                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                        val = getProperty(mContext, RomKeys.getKey(0, 17)) + StringDecoder.decode("")
                                                + getProperty(mContext, RomKeys.getKey(0, 18));
                                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                            // (0,23) backs up (0,22); a non-empty result skips
                                            // every remaining fallback and goes to the branch that
                                            // combines it with keys (0,24) and (0,25).
                                            val = getProperty(mContext, RomKeys.getKey(0, 22));
                                            if (TextUtils.isEmpty(val)) {
                                                val = getProperty(mContext, RomKeys.getKey(0, 23));
                                            }
                                            if (val == null || TextUtils.isEmpty(val)) {
                                                val = getProperty(mContext, RomKeys.getKey(0, 26));
                                                // Unlike most tests in the chain, this one only
                                                // trims and deletes nothing.
                                                if (val == null || TextUtils.isEmpty(val.trim())) {
                                                    val = getProperty(mContext, RomKeys.getKey(0, 27)) + StringDecoder.decode("")
                                                            + getProperty(mContext, RomKeys.getKey(0, 28));
                                                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                        val = getProperty(mContext, RomKeys.getKey(0, 29)) + StringDecoder.decode("")
                                                                + getProperty(mContext, RomKeys.getKey(0, 30));
                                                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                            val = getProperty(mContext, RomKeys.getKey(0, 31)) + StringDecoder.decode("")
                                                                    + getProperty(mContext, RomKeys.getKey(0, 32));
                                                            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                val = getProperty(mContext, RomKeys.getKey(0, 33)) + StringDecoder.decode("")
                                                                        + getProperty(mContext, RomKeys.getKey(0, 34));
                                                                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                    val = getProperty(mContext, RomKeys.getKey(0, 35));
                                                                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                        val = getProperty(mContext, RomKeys.getKey(0, 42)) + StringDecoder.decode("")
                                                                                + getProperty(mContext, RomKeys.getKey(0, 43));
                                                                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                            val = getProperty(mContext, RomKeys.getKey(0, 44)) + StringDecoder.decode("")
                                                                                    + getProperty(mContext, RomKeys.getKey(0, 45));
                                                                            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                // A usable (0,16) value returns at once: a decoded
                                                                                // suffix is appended and two decoded substrings are
                                                                                // deleted here, so the shared cleanup at the end of
                                                                                // the method is not reached.
                                                                                String single = getProperty(mContext, RomKeys.getKey(0, 16));
                                                                                if (single != null && !TextUtils.isEmpty(single.trim())) {
                                                                                    single = single + StringDecoder.decode("");
                                                                                    single = single.replace(StringDecoder.decode(""), "");
                                                                                    return single.replace(StringDecoder.decode(""), "");
                                                                                }
                                                                                val = getProperty(mContext, RomKeys.getKey(0, 19));
                                                                                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                    val = getProperty(mContext, RomKeys.getKey(0, 39)) + StringDecoder.decode("")
                                                                                            + getProperty(mContext, RomKeys.getKey(0, 40));
                                                                                    // A usable (0,39)+(0,40) pair is padded after with a
                                                                                    // decoded string when there are several entries;
                                                                                    // otherwise keys (0,38), (0,7), (0,5) and finally
                                                                                    // (0,41) are tried in that order.
                                                                                    if (val != null && !TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                        if (length > 1) {
                                                                                            val = val + StringDecoder.decode("");
                                                                                        }
                                                                                    } else {
                                                                                        val = getProperty(mContext, RomKeys.getKey(0, 38));
                                                                                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                            val = getProperty(mContext, RomKeys.getKey(0, 7));
                                                                                            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                                val = getProperty(mContext, RomKeys.getKey(0, 5));
                                                                                                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                                    // Last fallback: (0,41) is cleaned and returned when
                                                                                                    // usable, and is otherwise returned exactly as read,
                                                                                                    // which may be empty.
                                                                                                    single = getProperty(mContext, RomKeys.getKey(0, 41));
                                                                                                    if (single != null && !TextUtils.isEmpty(single.trim().replace(StringDecoder.decode(""), ""))) {
                                                                                                        single = single.replace(StringDecoder.decode(""), "");
                                                                                                        return single.replace(StringDecoder.decode(""), "");
                                                                                                    }
                                                                                                    return single;
                                                                                                }
                                                                                                // A usable (0,5) value gets its decoded padding in
                                                                                                // front rather than behind when there are several
                                                                                                // entries.
                                                                                                if (length > 1) {
                                                                                                    val = StringDecoder.decode("") + val;
                                                                                                }
                                                                                            }
                                                                                        } else if (length > 1) {
                                                                                            // A usable (0,38) value is padded after when there
                                                                                            // are several entries.
                                                                                            val = val + StringDecoder.decode("");
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Combines the (0,22)/(0,23) value with keys (0,24)
                                                // and (0,25): when both are set their pair replaces
                                                // it, when only one is set that one is appended to
                                                // it, and when neither is set a decoded padding is
                                                // appended for several entries unless the value
                                                // already contains it.
                                                String part1 = getProperty(mContext, RomKeys.getKey(0, 24));
                                                String part2 = getProperty(mContext, RomKeys.getKey(0, 25));
                                                if (!TextUtils.isEmpty(part1) && !TextUtils.isEmpty(part2)) {
                                                    val = part1 + StringDecoder.decode("") + part2;
                                                } else if (!TextUtils.isEmpty(part1)) {
                                                    val = val + StringDecoder.decode("") + part1;
                                                } else if (!TextUtils.isEmpty(part2)) {
                                                    val = val + StringDecoder.decode("") + part2;
                                                } else if (length > 1 && !val.contains(StringDecoder.decode(""))) {
                                                    val = val + StringDecoder.decode("");
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached when (0,11) gave a usable value; the (0,12) value,
                                    // if set, is joined after it.
                                    String suffix = getProperty(mContext, RomKeys.getKey(0, 12));
                                    if (!TextUtils.isEmpty(suffix)) {
                                        val = val + StringDecoder.decode("") + suffix;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shared cleanup for every path that falls through: two decoded substrings are deleted
        // from the chosen value.
        val = val.replace(StringDecoder.decode(""), "");
        return val.replace(StringDecoder.decode(""), "");
    }

    private static String findOsName(Context mContext, String[] split) {
        // Returns null for a null or empty split array, as the other finders do.
        if (split == null || split.length == 0) {
            return null;
        }
        int length = split.length;
        // The first candidate is (1,0), with (1,1) joined after a decoded separator only when
        // (1,1) is non-empty.
        String sub = RomKeys.getKey(1, 0);
        String val = getProperty(mContext, sub);
        sub = RomKeys.getKey(1, 1);
        String val1 = getProperty(mContext, sub);
        if (!TextUtils.isEmpty(val1)) {
            val = val + StringDecoder.decode("") + val1;
        }

        // When that candidate is unusable the method returns from one of the alternatives below
        // and never reaches the padding at the end.
        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
            sub = RomKeys.getKey(1, 2);
            String deviceIdInfo = getProperty(mContext, sub);
            // A usable (1,2) value is returned after two substrings are deleted (the else branch);
            // otherwise (1,3) and then (1,4) are tried, each accepted only when it contains a
            // decoded marker. A (1,3) value without the marker is dropped, and (1,4) is returned
            // unchanged when it lacks the marker, even if it is empty.
            if (deviceIdInfo == null || TextUtils.isEmpty(deviceIdInfo.trim().replace(StringDecoder.decode(""), ""))) {
                sub = RomKeys.getKey(1, 3);
                deviceIdInfo = getProperty(mContext, sub);
                if (deviceIdInfo != null && !TextUtils.isEmpty(deviceIdInfo.trim().replace(StringDecoder.decode(""), ""))) {
                    if (deviceIdInfo.contains(StringDecoder.decode(""))) {
                        deviceIdInfo = deviceIdInfo.replace(StringDecoder.decode(""), "");
                        return deviceIdInfo.replace(StringDecoder.decode(""), "");
                    }
                }
                sub = RomKeys.getKey(1, 4);
                deviceIdInfo = getProperty(mContext, sub);
                if (deviceIdInfo != null && !TextUtils.isEmpty(deviceIdInfo.trim().replace(StringDecoder.decode(""), ""))) {
                    if (deviceIdInfo.contains(StringDecoder.decode(""))) {
                        deviceIdInfo = deviceIdInfo.replace(StringDecoder.decode(""), "");
                        return deviceIdInfo.replace(StringDecoder.decode(""), "");
                    }
                }
                return deviceIdInfo;
            } else {
                deviceIdInfo = deviceIdInfo.replace(StringDecoder.decode(""), "");
                return deviceIdInfo.replace(StringDecoder.decode(""), "");
            }

        }

        // With several entries and no separator present yet, a decoded string is appended when the
        // first entry differs from a decoded marker and is put in front when the first entry
        // matches it.
        if (length > 1 && !val.contains(StringDecoder.decode(""))) {
            if (!StringDecoder.decode("").equalsIgnoreCase(split[0])) {
                val = val + StringDecoder.decode("");
            } else {
                val = StringDecoder.decode("") + val;
            }
        }

        // The final cleanup deletes two decoded substrings before returning.
        val = val.replace(StringDecoder.decode(""), "");

        return val.replace(StringDecoder.decode(""), "");
    }

    /**
     * Reads a system property through reflection; returns an empty string on failure.
     */
    public static String readSystemProperty(Context mContext, String key) {
        // Starting from an empty string means every failure path, including a null context or null
        // key, ends as an empty string.
        String propertyValue = "";
        try {
            // The class is loaded through the context's class loader, so a null context throws
            // here and is caught below.
            ClassLoader cl = mContext.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass(StringDecoder.decode(""));
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            // Looks up a public method that takes one String and is named by a decoded string,
            // then invokes it with the Class object as receiver and casts the result to String.
            Method get = SystemProperties.getMethod(StringDecoder.decode(""), paramTypes);
            //参数
            Object[] params = new Object[1];
            // new String(key) throws on a null key, and the catch below absorbs that as well.
            params[0] = new String(key);
            propertyValue = (String) get.invoke(SystemProperties, params);
        } catch (Throwable ex) {
            // Catching Throwable also covers a missing class or method, a failed invocation and a
            // failed cast, all mapped to an empty string.
            propertyValue = "";
        }
        return propertyValue;
    }

    private static String findVersionName(Context mContext, String[] split) {
        // A null or empty split array gives null.
        if (split == null || split.length == 0) {
            return null;
        }
        int length = split.length;
        // (3,0) is taken alone. If it is unusable the method walks the pairs (3,1)+(3,2) and
        // (3,4)+(3,5), then (3,6) alone, then the pairs (3,7)+(3,8), (3,9)+(3,10), (3,11)+(3,12)
        // and (3,13)+(3,14), joining each pair with a decoded separator and applying the usual
        // trim-and-delete test. Key (3,3) is tried last.
        String sub = RomKeys.getKey(3, 0);
        String val = getProperty(mContext, sub);

        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
            sub = RomKeys.getKey(3, 1);
            val = getProperty(mContext, sub);
            sub = RomKeys.getKey(3, 2);
            String val1 = getProperty(mContext, sub);
            val = val + StringDecoder.decode("") + val1;
            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                sub = RomKeys.getKey(3, 4);
                val = getProperty(mContext, sub);
                sub = RomKeys.getKey(3, 5);
                val1 = getProperty(mContext, sub);
                val = val + StringDecoder.decode("") + val1;
                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                    sub = RomKeys.getKey(3, 6);
                    val = getProperty(mContext, sub);
                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                        sub = RomKeys.getKey(3, 7);
                        val = getProperty(mContext, sub);
                        sub = RomKeys.getKey(3, 8);
                        val1 = getProperty(mContext, sub);
                        val = val + StringDecoder.decode("") + val1;
                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                            sub = RomKeys.getKey(3, 9);
                            val = getProperty(mContext, sub);
                            sub = RomKeys.getKey(3, 10);
                            val1 = getProperty(mContext, sub);
                            val = val + StringDecoder.decode("") + val1;
                            if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                sub = RomKeys.getKey(3, 11);
                                val = getProperty(mContext, sub);
                                sub = RomKeys.getKey(3, 12);
                                val1 = getProperty(mContext, sub);
                                val = val + StringDecoder.decode("") + val1;
                                if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                    sub = RomKeys.getKey(3, 13);
                                    val = getProperty(mContext, sub);
                                    sub = RomKeys.getKey(3, 14);
                                    val1 = getProperty(mContext, sub);
                                    val = val + StringDecoder.decode("") + val1;
                                    if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                        sub = RomKeys.getKey(3, 3);
                                        String val2 = getProperty(mContext, sub);
                                        // (3,3) is placed by entry count: with one entry it is
                                        // used as is. With several entries it is padded after when
                                        // only the second entry matches a decoded marker and
                                        // padded in front when the second entry differs. When both
                                        // entries match, val keeps the rejected (3,13)+(3,14)
                                        // pair.
                                        if (length == 1) {
                                            val = val2;
                                        } else {
                                            if (StringDecoder.decode("").equalsIgnoreCase(split[1]) && !StringDecoder.decode("").equalsIgnoreCase(split[0])) {
                                                val = val2 + StringDecoder.decode("");
                                            } else if (!StringDecoder.decode("").equalsIgnoreCase(split[1])) {
                                                val = StringDecoder.decode("") + val2;
                                            }
                                        }
                                        // An unusable final value is returned without the cleanup
                                        // below.
                                        if (val == null || TextUtils.isEmpty(val.trim().replace(StringDecoder.decode(""), ""))) {
                                            return val;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // On the paths that produced a usable value, two decoded substrings are deleted before
        // returning.
        val = val.replace(StringDecoder.decode(""), "");
        return val.replace(StringDecoder.decode(""), "");
    }

}
