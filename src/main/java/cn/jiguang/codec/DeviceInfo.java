/*
 * Collects hardware and environment facts into one JSONObject. The facts are CPU description, core
 * count, peak frequency, memory, data storage, screen pixels and inches, build fields, locale and
 * time zone. Most readers parse system files by hand, swallow every Throwable and return -1 or an
 * empty string instead of failing. CPU text is parsed once by loadCpuInfo into two static caches
 * that getCpuInfo and getCpuHardware share. getDeviceInfo is the entry point: it calls the other
 * getters in turn and returns null if the context is null or anything throws.
 */
package cn.jiguang.codec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.log2.Logger2;

import stringdecoding.runtime.core.StringDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 设备信息相关
 */
public class DeviceInfo {

    /**
     * Filled by loadCpuInfo; an empty value makes the next getter call parse again.
     */
    private static String cpuInfo = "";
    private static String cpuHardware = "";
    /**
     * 筛选名称为固定前缀加数字的cpu核心文件
     */
    private static final FileFilter cpuDirFilter = new FileFilter() {
        // Accepts names with the prefix whose characters from index 3 onward are all digits; any
        // other character there rejects the file.
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith(StringDecoder.decode(""))) {
                for (int i = 3; i < path.length(); i++) {
                    if ((path.charAt(i) < '0') || (path.charAt(i) > '9')) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * 在流中查找以param开头的行，并解析其后的第一个整数
     */
    private static int findValueInStream(String param, FileInputStream fs) {
        // Only the first read of up to 1024 bytes is searched, so a key that appears later in the
        // stream is not found.
        byte[] buffer = new byte[1024];
        int len;
        try {
            len = fs.read(buffer);
            for (int i = 0; i < len; i++) {
                // A line starts at index 0 or just after a newline; the newline itself is skipped
                // before comparing. For example, with key "max" and bytes "a 1\nmax 2000\n", the
                // match ends on 'x' and parseLeadingInt returns 2000.
                if (buffer[i] == '\n' || i == 0) {
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < len; j++) {
                        int count = j - i;
                        if (buffer[j] != param.charAt(count)) break;
                        if (count == param.length() - 1) {
                            return parseLeadingInt(buffer, j);
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Returned when no line starts with param or the read fails.
        return -1;
    }

    /**
     * 从start开始解析本行中的第一个整数
     */
    private static int parseLeadingInt(byte[] buffer, int start) {
        int i = start;
        // Skips non-digits up to the end of the line, then takes the first run of digits; a line
        // with no digits gives -1.
        while (i < buffer.length && buffer[i] != '\n') {
            if (buffer[i] >= '0' && buffer[i] <= '9') {
                int j = i + 1;
                while (j < buffer.length && buffer[j] >= '0' && buffer[j] <= '9') {
                    j++;
                }
                // Uses the String(byte[], hibyte, offset, count) constructor, turning bytes i to
                // j-1 into chars with a zero high byte.
                return Integer.parseInt(new String(buffer, 0, i, j - i));
            } else {
                i++;
            }
        }
        return -1;
    }

    /**
     * 读取文件中包含name的行，返回其分隔后的第二个字段
     */
    private static long readLineValue(String name) {
        try {
            FileReader fileReader = new FileReader(StringDecoder.decode(""));
            BufferedReader br = new BufferedReader(fileReader, 4096);
            String memoryLine;
            // Stops at the first line containing name; if none matches, memoryLine is null and the
            // catch below turns that into -1.
            while ((memoryLine = br.readLine()) != null) {
                if (memoryLine.contains(name)) {
                    break;
                }
            }
            br.close();
            String[] memoryLineSplit = memoryLine.split(StringDecoder.decode(""));
            // Takes the second field after splitting; a missing field or a non-number also ends in
            // -1.
            return Integer.valueOf(memoryLineSplit[1]);
        } catch (Throwable t) {
        }
        return -1l;
    }

    /**
     * 通过反射调用方法
     */
    private static Object callMethod(Object obj, String method, Object[] args, Class[] argsClass) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds only public methods, including inherited ones, of the object's runtime
        // class.
        Class clzss = obj.getClass();
        Method md = clzss.getMethod(method, argsClass);
        Object result = md.invoke(obj, args);
        return result;
    }

    /**
     * 获取cpu信息
     */
    public static String getCpuInfo() {
        // The cache check is on emptiness, so a device whose file yields nothing is re-parsed on
        // every call.
        if (!TextUtils.isEmpty(cpuInfo)) {
            return cpuInfo;
        }
        loadCpuInfo();
        return cpuInfo;
    }

    /**
     * 获取cpu硬件信息
     */
    public static String getCpuHardware() {
        if (!TextUtils.isEmpty(cpuHardware)) {
            return cpuHardware;
        }
        loadCpuInfo();
        return cpuHardware;
    }

    /**
     * 获取cpu核心数量
     */
    public static int getCpuCoreCount() {
        // On API 10 and below the core count is fixed at 1 without reading the file system.
        if (Build.VERSION.SDK_INT <= 10) return 1;
        try {
            File dir = new File(StringDecoder.decode(""));
            File[] files = dir.listFiles(cpuDirFilter);
            // listFiles returns null if the directory can't be listed; the resulting exception is
            // caught and -1 is returned.
            return files.length;
        } catch (Throwable t) {}
        return -1;
    }

    /**
     * 获取cpu各核心中的最大频率
     */
    public static int getCpuMaxFreq() {
        int maxFreq = -1;
        try {
            int result = -1;
            // getCpuCoreCount is called again on each pass, and a -1 count skips the loop
            // entirely.
            for (int i = 0; i < getCpuCoreCount(); i++) {
                String path = StringDecoder.decode("") + i + StringDecoder.decode("");
                File cpuInfoMaxFreqFile = new File(path);
                if (cpuInfoMaxFreqFile.exists()) {
                    byte[] buffer = new byte[128];
                    FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                    try {
                        stream.read(buffer);

                        int endIndex = 0;
                        //Trim the first number out of the byte buffer.
                        while (buffer[endIndex] >= '0'
                                && buffer[endIndex] <= '9'
                                && endIndex < buffer.length) endIndex++;
                        String str = new String(buffer, 0, endIndex);
                        // Keeps the largest value seen across cores; a core whose file has no
                        // leading digits throws here and is skipped.
                        Integer freqBound = Integer.parseInt(str);
                        if (freqBound > result) result = freqBound;
                    } catch (NumberFormatException e) {

                    } catch (Throwable t) {
                    }
                    stream.close();
                }
            }

            // Fallback used only when no per-core file gave a number.
            if (result == -1) {
                FileInputStream stream = new FileInputStream(StringDecoder.decode(""));
                int freqBound = 0;
                try {
                    freqBound = findValueInStream(StringDecoder.decode(""), stream);
                } catch (NumberFormatException nfe) {
                } finally {
                    stream.close();
                }
                // Scales the fallback value by 1000, for example 1800 becomes 1800000. A lookup
                // miss of -1 gives -1000, which fails the comparison below, so the result stays
                // -1.
                freqBound = freqBound * 1000;
                if (freqBound > result) result = freqBound;
            }
            maxFreq = result;
        } catch (Throwable t) {
        }
        return maxFreq;
    }

    /**
     * 获取总内存
     */
    public static long getTotalMemory(Context context) {
        try {
            // On API 16 and up the total comes from ActivityManager.MemoryInfo.totalMem in bytes,
            // divided by 1024 into KB. For example, 4294967296 bytes becomes 4194304. Older
            // versions and any failure fall back to readLineValue.
            if (Build.VERSION.SDK_INT >= 16) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(StringDecoder.decode(""));
                int[] pids = new int[1];
                pids[0] = 0;
                activityManager.getProcessMemoryInfo(pids);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long rom = memoryInfo.totalMem / 1024;
                return rom;
            }
        } catch (Throwable t) {
        }
        long memory = readLineValue(StringDecoder.decode(""));
        return memory;
    }

    /**
     * The result is kept in the two static caches, not returned; getCpuInfo and getCpuHardware
     * read them.
     */
    private static void loadCpuInfo() {
        StringBuffer sb = new StringBuffer();
        try {
            if (new File(StringDecoder.decode("")).exists()) {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(StringDecoder.decode(""))));
                String line = null;
                String entryValue = null;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains(StringDecoder.decode(""))) {
                        int start = line.indexOf(StringDecoder.decode(""));
                        if (start >= 0 && start < (line.length() - 1)) {
                            // Keeps the trimmed text after the separator. entryValue is not reset
                            // per line, so a matching line without a separator reuses the last
                            // value.
                            entryValue = line.substring(start + 1).trim();
                        }
                        // Appends each distinct value once; a value already inside the buffer,
                        // even as a substring of an earlier one, is skipped.
                        if (entryValue != null && !sb.toString().contains(entryValue)) {
                            sb.append(entryValue);
                        }
                    }
                    if (line.contains(StringDecoder.decode(""))) {
                        try {
                            String hardware = line.substring(line.indexOf(StringDecoder.decode("")) + 1).trim();
                            if (!TextUtils.isEmpty(hardware)) {
                                // A later matching line overwrites an earlier one, so the last
                                // non-empty value wins.
                                cpuHardware = hardware;
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                bufferedReader.close();
            }
        } catch (Throwable e) {
        }
        // Always assigned, even when the file is missing or parsing failed, in which case it
        // becomes the empty string.
        cpuInfo = sb.toString();
    }

    /**
     * 获取数据分区的总存储大小（KB）
     */
    public static long getTotalStorage(Context context) {
        try {
            File dataDir = Environment.getDataDirectory();
            String path = dataDir.getPath();
            StatFs statFs = new StatFs(path);
            long size = statFs.getBlockSize();
            // Multiplies in long, so large partitions don't overflow int. For example, 4096-byte
            // blocks × 1000000 blocks = 4096000000 bytes, which is 4000000 KB.
            long blockSize = statFs.getBlockCount() * size;
            return blockSize / 1024;
        } catch (Throwable t) {
        }
        return -1L;
    }

    /**
     * 获取屏幕的尺寸
     */
    public static String getScreenSize(Context context) {
        if (context != null && context.getResources() != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (dm == null) {
                return StringDecoder.decode("");
            }
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Joins width and height in pixels with a separator; a null context, resources or
            // metrics give the fixed fallback strings.
            return width + StringDecoder.decode("") + height;
        }
        return StringDecoder.decode("");
    }

    /**
     * 根据像素尺寸和dpi计算屏幕对角线英寸数
     */
    public static double getScreenInches(Context context) {

        Point point = new Point();
        // Only an Activity gives access to a WindowManager; other contexts use DisplayMetrics
        // below.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();

            // On API 31+ when the app also targets 31+, the window bounds are read by reflection.
            // If that fails, point stays 0×0 and the result is 0 inches.
            if (Build.VERSION.SDK_INT >= 31
                    && context.getApplicationInfo().targetSdkVersion >= 31) {
                try {
                    Object windowResult = callMethod(activity.getWindowManager(), StringDecoder.decode(""), null, null);
                    Object bounds = callMethod(windowResult, StringDecoder.decode(""), null, null);
                    if (bounds != null) {
                        Rect rect = (Rect) bounds;
                        point.x = rect.right - rect.left;
                        point.y = rect.bottom - rect.top;
                    }
                } catch (Exception e) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(point);
            } else {
                point.x = display.getWidth();
                point.y = display.getHeight();
            }
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 屏幕尺寸
        double screenInches = 0;
        if (context instanceof Activity) {
            // Divides pixels by dpi per axis, which is float division, then takes the diagonal.
            // For example, 1080×2400 at 420 dpi gives about 2.571 and 5.714, so sqrt(6.61 + 32.65)
            // ≈ 6.27 inches.
            screenInches = Math.sqrt(Math.pow((point.x / displayMetrics.xdpi), 2) + Math.pow((point.y / displayMetrics.ydpi), 2));
        } else {
            screenInches = Math.sqrt(Math.pow((displayMetrics.widthPixels / displayMetrics.xdpi), 2) + Math.pow((displayMetrics.heightPixels / displayMetrics.ydpi), 2));
        }
        return screenInches;
    }

    /**
     * 获取设备信息
     */
    public static JSONObject getDeviceInfo(Context context) {
        if (context == null) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        try {
            // Each getter absorbs its own failures, so a value like -1 goes into the object as is
            // rather than aborting the whole call.
            JSONObject object = new JSONObject();
            String cpuInfo = DeviceInfo.getCpuInfo();
            int cpuCount = DeviceInfo.getCpuCoreCount();
            String cpuHardware = DeviceInfo.getCpuHardware();
            int maxCpuFrequency = DeviceInfo.getCpuMaxFreq();
            long totalMemory = DeviceInfo.getTotalMemory(context);
            long totalStorage = DeviceInfo.getTotalStorage(context);

            object.put(StringDecoder.decode(""), TextUtils.isEmpty(cpuInfo) ? "" : cpuInfo);
            object.put(StringDecoder.decode(""), cpuCount);
            object.put(StringDecoder.decode(""), maxCpuFrequency);
            object.put(StringDecoder.decode(""), cpuHardware);
            object.put(StringDecoder.decode(""), totalMemory);
            object.put(StringDecoder.decode(""), totalStorage);

            String screenSize = DeviceInfo.getScreenSize(context);
            String screenInches = String.format(Locale.ENGLISH, StringDecoder.decode(""), DeviceInfo.getScreenInches(context));
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(screenSize) ? "" : screenSize);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(screenInches) ? "" : screenInches);
            String sysVersion = String.format(Locale.ENGLISH, android.os.Build.VERSION.RELEASE);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(sysVersion) ? "" : sysVersion.trim());
            String phoneModel = String.format(Locale.ENGLISH, Build.MODEL);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(phoneModel) ? "" : phoneModel);
            String brandModel = String.format(Locale.ENGLISH, Build.BRAND);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(brandModel) ? "" : brandModel);
            String productModel = String.format(Locale.ENGLISH, Build.PRODUCT);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(productModel) ? "" : productModel);

            String language = context.getResources().getConfiguration().locale.toString();
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(language) ? "" : language);
            String manufacturerModel = String.format(Locale.ENGLISH, Build.MANUFACTURER);
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(manufacturerModel) ? "" : manufacturerModel);

            // Integer division truncates to whole hours. For example, 28800000 ms gives 8, and a
            // 5:30 offset (19800000 ms) gives 5.
            long timeZone = TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60);
            // Picks a prefix by sign; zero is written as a bare number.
            String timeZoneStr = (timeZone > 0 ? StringDecoder.decode("") + timeZone : (timeZone < 0 ? StringDecoder.decode("") + timeZone : "" + timeZone));
            timeZoneStr = timeZoneStr.replace(StringDecoder.decode(""), StringDecoder.decode(""));
            object.put(StringDecoder.decode(""), TextUtils.isEmpty(timeZoneStr) ? "" : timeZoneStr);
            return object;
        } catch (JSONException e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        } catch (Throwable t) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + t.getMessage());
        }
        return null;
    }
}
