/*
 * Static helpers that read a whole InputStream into bytes, close streams while ignoring errors,
 * join and convert string lists, turn dp into pixels, measure great-circle distance and create
 * English-locale date formats. The methods keep no state. The only calls between them are aliases:
 * close goes to closeQuietly, and readAll, readBytes and readStream go to toByteArray.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stream, list, display and distance helpers of the push API. */
public class IoUtils {

    public static void close(Closeable c) {
        closeQuietly(c);
    }

    public static void closeQuietly(Closeable c) {
        // A null closeable is skipped. Only an IOException from close is swallowed; any other
        // exception still propagates.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads in 4 KB chunks until the stream reports end (-1). The stream is left open for the
     * caller to close, and an IOException mid-read propagates, so the bytes read so far are lost.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return toByteArray(in);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return toByteArray(in);
    }

    public static byte[] readStream(InputStream in) throws IOException {
        return toByteArray(in);
    }

    /**
     * A null list returns null and an empty list returns the empty string. The separator goes only
     * between items, so [a, b] with "," gives "a,b", and a null item is appended as the text null.
     */
    public static String join(List<String> list, String separator) {
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * Never returns null: a null array gives an empty list, and otherwise each index adds one
     * entry taken with optString.
     */
    public static ArrayList<String> toStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, int dp) {
        // The float result is truncated, not rounded: at density 2.625, 10 dp gives 26.25 and
        // returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    /** The distance in metres between two points given as longitude and latitude in degrees. */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        // Haversine formula on a sphere of radius 6,371,000 m; longitude comes before latitude in
        // the arguments. Example: (0, 0) to (0, 1) gives a = sin²(0.5°) ≈ 7.615e-5, which yields
        // about 111,195 m.
        double r1 = Math.toRadians(lat1);
        double r2 = Math.toRadians(lat2);
        double a = Math.sin((r2 - r1) / 2) * Math.sin((r2 - r1) / 2)
                + Math.cos(r1) * Math.cos(r2) * Math.sin(Math.toRadians(lng2 - lng1) / 2) * Math.sin(Math.toRadians(lng2 - lng1) / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static SimpleDateFormat getDateFormat(String pattern) {
        // Returns a new instance on every call, since SimpleDateFormat is not thread-safe. The
        // English locale keeps month and day names the same on every device.
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }
}
