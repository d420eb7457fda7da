/*
 * Gathers CPU, display, memory, storage and per-record identifier details and assembles them into
 * JSON payloads for reporting. loadCpuInfo parses a CPU file and keeps the results in two static
 * fields, which later getter calls reuse. The identifier list goes through ResultCache, with
 * cachedAppInfo as its in-memory fallback. buildInfoJson wraps either a stored Base64 payload from
 * loadEncodedInfo or a fresh one from buildDeviceJson under type 53. Optional fields appear only
 * when EventRuleManager permits their event codes, and many readers return -1 or an empty value
 * instead of throwing.
 */
package cn.jiguang.deviceinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.config4.ResultCache;
import cn.jiguang.deviceid2.DeviceIds;
import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;
import cn.jiguang.rules.EventRuleManager;
import cn.jiguang.util2.Reflection;

import encoded.strings.decoder.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Filled by loadCpuInfo; while it stays empty, every getCpuInfo call reads the file again.
     */
    private static String cpuInfo = "";

    /**
     * Set by loadCpuInfo only from a non-empty value, so it stays empty if no matching line is
     * found.
     */
    private static String cpuModel = "";

    /**
     * Last JSON text accepted by ResultCache for code 1022; the loadDefault callback in
     * getInstalledApps offers it back, or "" when the array is empty.
     */
    public static JSONArray cachedAppInfo = new JSONArray();

    // Finds a line starting with the given prefix and parses the first number after it.
    private static int readValueAfter(String paramString, FileInputStream paramFileInputStream) {
        // Only the bytes returned by a single read, at most 1024, are searched, so a prefix beyond
        // them is not found and -1 is returned.
        byte[] arrayOfByte = new byte[1024];
        try {
            int m = paramFileInputStream.read(arrayOfByte);
            for (int i = 0; i < m; i++) {
                // A match may start at offset 0 or just after a newline (byte 10). The prefix is
                // compared byte by byte, and once its last character matches, parsing starts
                // there. For example, prefix "ab" in the bytes "x\nab 42\n" gives 42.
                if (arrayOfByte[i] == 10 || i == 0) {
                    if (arrayOfByte[i] == 10)
                        i++;
                    for (int j = i; j < m; j++) {
                        int k = j - i;
                        if (arrayOfByte[j] != paramString.charAt(k))
                            break;
                        if (k == paramString.length() - 1)
                            return parseDigits(arrayOfByte, j);
                    }
                }
            }
        } catch (Throwable ex) {
        }
        return -1;
    }

    /**
     * Scans forward to the end of the line, skipping non-digit bytes, and parses the first run of
     * ASCII digits (48 to 57). For example, the bytes ": 1500\n" give 1500, and a line with no
     * digit gives -1.
     */
    private static int parseDigits(byte[] paramArrayOfbyte, int paramInt) {
        int j;
        int k;
        while (paramInt < paramArrayOfbyte.length && paramArrayOfbyte[paramInt] != 10) {
            if (paramArrayOfbyte[paramInt] < 48 || paramArrayOfbyte[paramInt] > 57) {
                paramInt++;
                continue;
            }
            j = paramInt + 1;
            while (j < paramArrayOfbyte.length && paramArrayOfbyte[j] >= 48 && paramArrayOfbyte[j] <= 57)
                j++;
            // The high-byte constructor with 0 maps each byte to one char. A run too long for int
            // makes parseInt throw, which reaches readValueAfter's catch and becomes -1.
            k = Integer.parseInt(new String(paramArrayOfbyte, 0, paramInt, j - paramInt));
            return k;
        }
        return -1;
    }

    /**
     * Uses the long getter on API 18 and above, and on older versions widens the int from
     * getBlockSizeLegacy.
     */
    public static long getBlockSizeCompat(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= 18)
            return statFs.getBlockSizeLong();
        return getBlockSizeLegacy(statFs);
    }

    /**
     * Reads a decoded path line by line until a line contains paramString, then splits that line
     * by a decoded separator and parses the second token as an integer. If the file ends first,
     * the null line makes split throw and the catch returns -1. A non-numeric or missing token
     * also ends in -1.
     */
    private static long readProcValue(String paramString) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(StringDecoder.decode("")), 4096);
            while (true) {
                String str = bufferedReader.readLine();
                if ((str == null || str.contains(paramString))) {
                    bufferedReader.close();
                    return Integer.valueOf(str.split(StringDecoder.decode(""))[1]).longValue();
                }
            }
        } catch (Throwable ex) {
            return -1L;
        }
    }

    /**
     * Accepts names that start with a decoded prefix and whose characters from index 3 onward are
     * all digits. A name only three characters long also passes, because the loop ends at once and
     * returns true.
     */
    private static final FileFilter cpuCoreFilter = new FileFilter() {
        @Override
        public boolean accept(File param1File) {
            String str = param1File.getName();
            if (str.startsWith(StringDecoder.decode(""))) {
                for (int i = 3; ; i++) {
                    if (i < str.length()) {
                        if (str.charAt(i) < '0' || str.charAt(i) > '9')
                            break;
                        continue;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
    };

    /**
     * Lazy getter; one loadCpuInfo call fills both cpuInfo and cpuModel.
     */
    public static String getCpuInfo() {
        if (!TextUtils.isEmpty(cpuInfo))
            return cpuInfo;
        loadCpuInfo();
        return cpuInfo;
    }

    /**
     * Joins DisplayMetrics width and height in pixels with a decoded separator. A null context,
     * resources or metrics yields a decoded fallback instead.
     */
    public static String getScreenSize(Context paramContext) {
        if (paramContext == null || paramContext.getResources() == null)
            return StringDecoder.decode("");
        DisplayMetrics displayMetrics = paramContext.getResources().getDisplayMetrics();
        if (displayMetrics == null)
            return StringDecoder.decode("");
        int i = displayMetrics.widthPixels;
        int j = displayMetrics.heightPixels;
        return String.valueOf(i) + StringDecoder.decode("") + j;
    }

    /**
     * Only type 53 is handled, and any other value returns null.
     */
    public static String buildInfoJson(Context paramContext, int paramInt) {
        String str1 = null;
        if (paramInt != 53)
            return str1;
        try {
            String str = loadEncodedInfo(paramContext);
            // Prefers the stored payload and calls buildDeviceJson only when nothing is stored.
            // Either text must parse as a JSON object, or the JSONException path returns null.
            JSONObject jSONObject2 = new JSONObject(TextUtils.isEmpty(str) ? buildDeviceJson(paramContext) : str);
            JSONObject jSONObject1 = new JSONObject();
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getCurrentState(paramContext));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateLabel(paramContext));
            // The state pair is nested inside the payload, and then the payload and the type 53
            // are wrapped in a new outer object.
            jSONObject2.put(StringDecoder.decode(""), jSONObject1);
            jSONObject1 = new JSONObject();
            jSONObject1.put(StringDecoder.decode(""), 53);
            jSONObject1.put(StringDecoder.decode(""), jSONObject2);
            return jSONObject1.toString();
        } catch (JSONException jSONException) {
            return str1;
        }
    }

    public static void saveEncoded(Context paramContext, String paramString) {
        // Base64 flag 2 is NO_WRAP, so the stored text has no line breaks; loadEncodedInfo decodes
        // with the same flag. getBytes uses the platform default charset.
        String str = Base64.encodeToString(paramString.getBytes(), 2);
        PreferenceStore.putAll(paramContext,
                new ConfigItem[]{new ConfigItem<String>(StringDecoder.decode(""), StringDecoder.decode(""), "").setValue(str)});
        Logger2.verbose(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(paramString).toString());
    }

    /**
     * Computes the diagonal in inches as sqrt((w/xdpi)^2 + (h/ydpi)^2). An Activity supplies its
     * size through an API-specific path, and any other context uses DisplayMetrics pixels. For
     * example, 1080x1920 at 420 dpi on both axes gives about 2.57 and 4.57 inches, a diagonal near
     * 5.24.
     */
    public static double getScreenInches(Context paramContext) {
        Point point = new Point();
        boolean bool = paramContext instanceof Activity;
        if (bool) {
            Display display = ((Activity) paramContext).getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    // On API 31 and above, the bounds come from two reflective calls starting at
                    // the WindowManager. If either call throws, point stays at 0,0 and the
                    // Activity's diagonal comes out as 0.
                    Rect rect = (Rect) Reflection.invokeMethod(Reflection.invokeMethod(((Activity) paramContext).getWindowManager(),
                            StringDecoder.decode(""), null, null),
                            StringDecoder.decode(""), null, null);
                    point.x = rect.right - rect.left;
                    point.y = rect.bottom - rect.top;
                } catch (Exception exception) {
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(point);
            } else if (Build.VERSION.SDK_INT >= 13) {
                display.getSize(point);
            } else {
                point.x = display.getWidth();
                point.y = display.getHeight();
            }
        }
        DisplayMetrics displayMetrics = paramContext.getResources().getDisplayMetrics();
        double d1;
        if (bool) {
            // Integer pixels divided by the float dpi is a float division, so fractions are kept.
            d1 = point.x / displayMetrics.xdpi;
        } else {
            d1 = displayMetrics.widthPixels / displayMetrics.xdpi;
        }
        double d2 = Math.pow(d1, 2.0D);
        if (bool) {
            d1 = point.y / displayMetrics.ydpi;
        } else {
            d1 = displayMetrics.heightPixels / displayMetrics.ydpi;
        }
        d1 = Math.sqrt(d2 + Math.pow(d1, 2.0D));
        return d1;
    }

    public static String getCpuModel() {
        if (!TextUtils.isEmpty(cpuModel))
            return cpuModel;
        loadCpuInfo();
        return cpuModel;
    }

    public static int getBlockSizeLegacy(StatFs paramStatFs) {
        return paramStatFs.getBlockSize();
    }

    /**
     * On API 16 and above, returns MemoryInfo.totalMem divided by 1024, so 4,294,967,296 bytes
     * give 4,194,304. On older versions, or if that path throws, it falls back to readProcValue
     * with a decoded key, which yields -1 on failure.
     */
    public static long getTotalMemory(Context paramContext) {
        try {
            long j;
            if (Build.VERSION.SDK_INT >= 16) {
                ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(StringDecoder.decode(""));
                activityManager.getProcessMemoryInfo(new int[1]);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                j = memoryInfo.totalMem / 1024L;
                return j;
            }
        } catch (Throwable throwable) {
        }
        return readProcValue(StringDecoder.decode(""));
    }

    public static long getBlockCountCompat(StatFs paramStatFs) {
        if (Build.VERSION.SDK_INT >= 18)
            return paramStatFs.getBlockCountLong();
        return getBlockCountLegacy(paramStatFs);
    }

    /**
     * True when the state equals either of two decoded values. On API 11 and above, it also
     * requires the external storage not to be emulated.
     */
    public static boolean isExternalStorageAvailable() {
        String str = Environment.getExternalStorageState();
        boolean bool = StringDecoder.decode("").equals(str) || StringDecoder.decode("").equals(str);
        if (Build.VERSION.SDK_INT >= 11)
            return (bool && !Environment.isExternalStorageEmulated());
        return bool;
    }

    /**
     * API 10 and below report 1 core. Otherwise it counts the entries of a decoded directory that
     * cpuCoreFilter accepts. If listFiles returns null, .length throws and the catch returns -1.
     */
    public static int getCpuCoreCount() {
        if (Build.VERSION.SDK_INT <= 10)
            return 1;
        try {
            return (new File(StringDecoder.decode(""))).listFiles(cpuCoreFilter).length;
        } catch (Throwable throwable) {
            return -1;
        }
    }

    public static int getBlockCountLegacy(StatFs paramStatFs) {
        return paramStatFs.getBlockCount();
    }

    /**
     * The external-storage check gates the result, but the size is taken from the data directory,
     * in units of 1024 bytes. For example, 4096-byte blocks times 7,812,500 blocks give
     * 32,000,000,000 bytes, which returns 31,250,000. A failed check or a StatFs error gives -1.
     */
    public static long getTotalStorage(Context paramContext) {
        try {
            if (isExternalStorageAvailable()) {
                StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
                long l = getBlockSizeCompat(statFs);
                return getBlockCountCompat(statFs) * l / 1024L;
            }
        } catch (Throwable throwable) {
            return -1L;
        }
        return -1L;
    }

    public static JSONArray getInstalledApps(final Context ctx) {
        if (EventRuleManager.getInstance().isEventBlocked(1022))
            return new JSONArray();
        // ResultCache picks among three callbacks that all exchange JSON text, with "" meaning no
        // data. fetchRemote collects the identifier records, saveResult keeps accepted text in
        // cachedAppInfo, and loadDefault returns that text.
        Object object = ResultCache.fetchWithCache(ctx, 1022, new ResultCache.CacheSource() {
            @Override
            public Object loadDefault() {
                return DeviceInfo.cachedAppInfo.length() > 0 ? DeviceInfo.cachedAppInfo.toString() : "";
            }

            @Override
            public void saveResult(Object param1Object) {
                try {
                    DeviceInfo.cachedAppInfo = new JSONArray((String) param1Object);
                } catch (Throwable throwable) {
                }
            }

            @Override
            public Object fetchRemote() {
                JSONArray jSONArray = DeviceInfo.getAppInfoList(ctx);
                return jSONArray.length() > 0 ? jSONArray.toString() : "";
            }
        });
        JSONArray jSONArray = new JSONArray();
        try {
            // An empty result or text that fails to parse leaves the empty array.
            if (!ResultCache.isEmpty2(object))
                jSONArray = new JSONArray((String) object);
        } catch (Throwable throwable) {
        }
        return jSONArray;
    }

    /**
     * Reads a per-core decoded file for each core index and keeps the largest leading number. Only
     * when no core file yields a value does it use readValueAfter on a second file and multiply
     * the result by 1000. A -1 from that lookup becomes -1000, which is not greater than -1, so -1
     * is returned. Any exception also returns -1.
     */
    public static int getMaxCpuFreq() {
        int i = -1;
        try {
            int j = -1;
            // getCpuCoreCount is evaluated on each pass, and a count of -1 skips the loop
            // entirely.
            for (int k = 0; k < getCpuCoreCount(); k++) {
                File file = new File(new StringBuilder(StringDecoder.decode("")).append(k).append(StringDecoder.decode("")).toString());
                if (file.exists()) {
                    byte[] arrayOfByte = new byte[128];
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        fileInputStream.read(arrayOfByte);
                        int n;
                        // Stops at the first non-digit, so the bytes "1800000\n" give 1800000. An
                        // empty digit run makes parseInt throw, and that core is skipped.
                        for (n = 0; arrayOfByte[n] >= 48 && arrayOfByte[n] <= 57 && n < 128; n++) {
                        }
                        Integer integer = Integer.parseInt(new String(arrayOfByte, 0, n));
                        if (integer.intValue() > j)
                            j = integer;
                    } catch (Throwable throwable) {
                    }
                    fileInputStream.close();
                }
            }
            if (j == -1) {
                FileInputStream fileInputStream = new FileInputStream(StringDecoder.decode(""));
                int m;
                try {
                    m = readValueAfter(StringDecoder.decode(""), fileInputStream);
                } catch (Throwable throwable) {
                    // Closes the stream before rethrowing, and the outer catch then turns the
                    // error into -1.
                    fileInputStream.close();
                    throw throwable;
                }
                int freq = m * 1000;
                if (freq > j)
                    j = freq;
                fileInputStream.close();
            }
            i = j;
        } catch (Throwable throwable) {
        }
        return i;
    }

    /**
     * Builds the device profile from the cn.jiguang.device.DeviceInfo singleton plus SdkUtils
     * values. Optional fields depend on event codes 1022, 2009, 2001, 2012, 2000, 2007 and 2013. A
     * JSONException returns null.
     */
    public static String buildDeviceJson(Context paramContext) {
        String str1 = null;
        try {
            cn.jiguang.device.DeviceInfo deviceProfile = cn.jiguang.device.DeviceInfo.getInstance(paramContext);
            JSONObject jSONObject2 = new JSONObject();
            // getInstalledApps, with its ResultCache lookup, runs only when code 1022 may be
            // reported.
            if (EventRuleManager.getInstance().canReportEvent(1022))
                jSONObject2.put(StringDecoder.decode(""), getInstalledApps(paramContext));
            jSONObject2.put(StringDecoder.decode(""), paramContext.getPackageName());
            jSONObject2.put(StringDecoder.decode(""), SdkUtils.getDeviceId(paramContext));
            jSONObject2.put(StringDecoder.decode(""), 0);
            jSONObject2.put(StringDecoder.decode(""), deviceProfile.appVersion);
            jSONObject2.put(StringDecoder.decode(""), deviceProfile.systemInfo);
            if (EventRuleManager.getInstance().canReportEvent(2009))
                jSONObject2.put(StringDecoder.decode(""), deviceProfile.model);
            if (EventRuleManager.getInstance().canReportEvent(2001))
                jSONObject2.put(StringDecoder.decode(""), deviceProfile.deviceId);
            jSONObject2.put(StringDecoder.decode(""), deviceProfile.device);
            jSONObject2.put(StringDecoder.decode(""), deviceProfile.appKey);
            JSONObject jSONObject1 = new JSONObject();
            // The names for states 0 through 5 go into one nested object, each under its own
            // decoded key.
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(0));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(1));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(2));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(3));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(4));
            jSONObject1.put(StringDecoder.decode(""), SdkUtils.getStateName(5));
            jSONObject2.put(StringDecoder.decode(""), jSONObject1);
            jSONObject2.put(StringDecoder.decode(""), deviceProfile.flag);
            jSONObject2.put(StringDecoder.decode(""), SdkUtils.getCacheDuration());
            jSONObject2.put(StringDecoder.decode(""), SdkUtils.getPlatformType(paramContext));
            jSONObject2.put(StringDecoder.decode(""), SdkUtils.getManufacturer(paramContext));
            if (EventRuleManager.getInstance().canReportEvent(2012))
                jSONObject2.put(StringDecoder.decode(""), deviceProfile.networkInfo);
            if (EventRuleManager.getInstance().canReportEvent(2000))
                jSONObject2.put(StringDecoder.decode(""), deviceProfile.simInfo);
            if (EventRuleManager.getInstance().canReportEvent(2007))
                jSONObject2.put(StringDecoder.decode(""), SdkUtils.getMetaData(paramContext, ""));
            if (EventRuleManager.getInstance().canReportEvent(2013))
                jSONObject2.put(StringDecoder.decode(""), deviceProfile.serial);
            return jSONObject2.toString();
        } catch (JSONException jSONException) {
            return str1;
        }
    }

    /**
     * Reads a decoded file line by line. For lines containing the first marker, it takes the
     * trimmed text after a separator and appends it only if the buffer does not already contain it
     * as a substring; for example, "x" then "xy" then "x" gives "xxy". The last non-empty text
     * after the second marker becomes cpuModel.
     */
    private static void loadCpuInfo() {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            File file = new File(StringDecoder.decode(""));
            if (file.exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(StringDecoder.decode(""))));
                String str1 = null;
                while (true) {
                    String str3 = bufferedReader.readLine();
                    if (str3 == null)
                        break;
                    String str2 = str1;
                    if (str3.contains(StringDecoder.decode(""))) {
                        int i = str3.indexOf(StringDecoder.decode(""));
                        str2 = str1;
                        if (i >= 0) {
                            str2 = str1;
                            // A separator in the last position keeps the previous line's value,
                            // which the buffer already contains, so nothing new is appended.
                            if (i < str3.length() - 1)
                                str2 = str3.substring(i + 1).trim();
                        }
                        str1 = str2;
                        if (str2 != null) {
                            str1 = str2;
                            if (!stringBuffer.toString().contains(str2)) {
                                stringBuffer.append(str2);
                                str1 = str2;
                            }
                        }
                    }
                    if (str3.contains(StringDecoder.decode("")))
                        try {
                            // If this separator is absent, indexOf returns -1 and the whole
                            // trimmed line is taken.
                            int i = str3.indexOf(StringDecoder.decode(""));
                            String str = str3.substring(i + 1).trim();
                            if (!TextUtils.isEmpty(str))
                                cpuModel = str;
                        } catch (Throwable throwable) {
                        }
                }
                bufferedReader.close();
            }
        } catch (Throwable throwable) {
        }
        // Assigned even after a failure, so a missing or unreadable file leaves cpuInfo empty and
        // later getters retry.
        cpuInfo = stringBuffer.toString();
    }

    public static String loadEncodedInfo(Context paramContext) {
        // Reads the Base64 entry first and returns its decoded text. The returned text may be
        // empty and is logged either way.
        String str1 = PreferenceStore.getValue(paramContext,
                new ConfigItem<String>(StringDecoder.decode(""), StringDecoder.decode(""), ""));
        String str2;
        if (TextUtils.isEmpty(str1)) {
            // Falls back to the second entry and stores it Base64-encoded.
            str2 = PreferenceStore.getValue(paramContext,
                    new ConfigItem<String>(StringDecoder.decode(""), StringDecoder.decode(""), ""));
            if (!TextUtils.isEmpty(str2))
                saveEncoded(paramContext, str2);
        } else {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which this
            // method does not catch.
            str2 = new String(Base64.decode(str1, 2));
        }
        Logger2.verbose(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(str2).toString());
        return str2;
    }

    public static JSONArray getAppInfoList(Context paramContext) {
        // Used by the fetchRemote callback in getInstalledApps.
        return collectAppInfoList(paramContext);
    }

    private static JSONArray collectAppInfoList(Context paramContext) {
        // Turns each non-null DeviceIds from DeviceIdManager into JSON and drops records whose
        // toJson returned null. A null list yields an empty array, which fetchRemote turns into
        // "".
        List<DeviceIds> appInfoList = DeviceIdManager.getAccountList(paramContext.getApplicationContext());
        JSONArray jSONArray = new JSONArray();
        if (appInfoList != null)
            for (DeviceIds deviceIds : appInfoList) {
                if (deviceIds != null) {
                    JSONObject jSONObject = deviceIds.toJson();
                    if (jSONObject != null)
                        jSONArray.put(jSONObject);
                }
            }
        Logger2.verbose(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(jSONArray.toString()).toString());
        return jSONArray;
    }
}
