/*
 * Static helpers that share no state beyond one compiled URL pattern. They read process, package,
 * theme and permission facts from the platform, compare version strings, check and split URLs,
 * hash text and set WebView options. Each method stands alone, and most take a Context and call
 * system services or PackageManager directly on every call, so cost follows those calls.
 */
package cn.jpush.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

/** App, process, URL and WebView helpers of the push API. */
public class AppUtils {

    private static final Pattern URL = Pattern.compile("^(https?|file)://\\S+$", Pattern.CASE_INSENSITIVE);

    /** The push API runs on Android 4.1 and later. */
    public static boolean isSupported(Context context) {
        // SDK_INT 16 is Android 4.1; a null context also gives false.
        return context != null && Build.VERSION.SDK_INT >= 16;
    }

    /** Whether the launcher takes badge counts by broadcast; no such launcher is known here. */
    public static boolean isSupportedDevice() {
        return false;
    }

    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // Application.getProcessName exists from API 28 and needs no system service.
            return android.app.Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Before API 28, the running-process list is searched for this process's pid.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == Process.myPid()) {
                    return p.processName;
                }
            }
        }
        // Falls back to the package name, the main process's default name.
        return context.getPackageName();
    }

    /** The part of the process name after the package (":push"), or "" for the main process. */
    public static String getDataDirectorySuffix(Context context) {
        String process = getProcessName(context);
        String pkg = context.getPackageName();
        // E.g. package "pkg" and process "pkg:push" give ":push"; the main process, or a name not
        // starting with the package, gives "".
        return process != null && process.startsWith(pkg) ? process.substring(pkg.length()) : "";
    }

    public static boolean isInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo p : list) {
                // Only the process named exactly as the package, the main one, is checked; other
                // processes of the app are not.
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // False when that process is not listed.
        return false;
    }

    /** No platform call names another component's foreground activity: the lifecycle tracker's record is the only source. */
    public static Activity getForegroundActivity(Context context) {
        return null;
    }

    public static boolean isTranslucentActivity(Activity activity) {
        // Resolves windowIsTranslucent through the activity's current theme, false when unset.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading it throws.
            a.recycle();
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // Falls back to the package name when the label is null.
        return label == null ? context.getPackageName() : label.toString();
    }

    /** An action or permission name in the app's own namespace. */
    public static String buildPackagePath(Context context, String suffix) {
        // Plain concatenation, so suffix carries its own leading dot: ".permission.X" gives
        // "pkg.permission.X".
        return context.getPackageName() + suffix;
    }

    public static boolean canHandleAction(Context context, String packageName, String uri) {
        try {
            // An ACTION_VIEW intent for the URI; with a package set, only that app's activities
            // are asked.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (Throwable t) {
            // Any exception, e.g. from a null uri, gives false.
            return false;
        }
    }

    /** Compares dotted version strings numerically: negative, 0 or positive. */
    public static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0"; "1.10" against "1.9" compares 10 with
        // 9 and gives 1.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            // Non-digits are stripped first: "3-beta" gives 3, while "rc" or an overflowing
            // "12345678901" fails to parse and gives 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the text is a URL (http, https or file) to fetch or show. */
    public static boolean isValidPattern(String url) {
        // Null gives false, and surrounding spaces are trimmed before matching.
        return url != null && URL.matcher(url.trim()).matches();
    }

    /** Whether the text is a web URL that a file can be downloaded from. */
    public static boolean isValidVersionString(String url) {
        // File URLs are excluded, leaving http and https.
        return isValidPattern(url) && !url.trim().toLowerCase().startsWith("file");
    }

    public static String md5String(String text) {
        try {
            // MD5 of the UTF-8 bytes, as 32 lower-case hex digits; a null text fails inside the
            // try and gives null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so %02x prints two digits, e.g. -1
                // gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The file extension at the end of a URL's path (".png"), or "". */
    public static String getTrailingSegment(String url) {
        String path = Uri.parse(url).getPath();
        // getPath is null for a URI without a path, such as an opaque one.
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // Only a dot after the last slash counts: "/a.b/c" gives "", and "/x/y.png" gives ".png".
        return dot > slash ? path.substring(dot) : "";
    }

    /**
     * Acts on whatever WebView these settings belong to, and the options stay until changed.
     */
    public static void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public static void hardenWebView(WebView webView) {
        // Removes these named JavaScript interfaces if present, so page scripts cannot call them.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    public static void enableWebDebugging(WebSettings settings) {
        // A static switch that covers every WebView in the process, not only the one these
        // settings belong to.
        WebView.setWebContentsDebuggingEnabled(true);
    }
}
