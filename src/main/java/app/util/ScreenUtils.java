/*
 * Reads the display size and status bar height, and captures the activity's decor view into
 * bitmaps. Each capture enables and builds the drawing cache, copies a region sized by
 * getScreenWidth and getScreenHeight, then destroys the cache.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import app.core.StringFogHelper;

public class ScreenUtils {

    private ScreenUtils() {
        // Blocks instantiation, including through reflection.
        throw new UnsupportedOperationException(StringFogHelper.decrypt(""));
    }

    public static int getScreenWidth(Context context) {
        // The service name comes from StringFogHelper; the result is cast to WindowManager and
        // read for default display metrics.
        WindowManager wm = (WindowManager) context.getSystemService(StringFogHelper.decrypt(""));
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    public static Bitmap captureScreen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.setDrawingCacheEnabled(true);
        window.buildDrawingCache();
        // createBitmap copies the region, so destroying the cache afterwards leaves the result
        // intact. It throws IllegalArgumentException if the display size is larger than the cached
        // bitmap.
        Bitmap screenSnapshot = Bitmap.createBitmap(window.getDrawingCache(), 0, 0, getScreenWidth(activity), getScreenHeight(activity));
        window.destroyDrawingCache();

        return screenSnapshot;
    }

    public static int getStatusBarHeight(Context context) {
        int statusHeight = -1;

        try {
            // Loads a class named at runtime, reads a public field and parses it as an int
            // resource id. Any failure prints the stack trace and returns -1.
            Class<?> clazz = Class.forName(StringFogHelper.decrypt(""));
            Object information = clazz.newInstance();
            Field field = clazz.getField(StringFogHelper.decrypt(""));
            int identification = Integer.parseInt(field.get(information).toString());
            statusHeight = context.getResources().getDimensionPixelSize(identification);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return statusHeight;
    }

    public static Bitmap captureContentArea(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.setDrawingCacheEnabled(true);
        window.buildDrawingCache();
        Bitmap screenCache = window.getDrawingCache();

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is used as the status bar height. For example, with height
        // 1920 and top 72, the bitmap starts at y=72 and is 1848 rows tall.
        int statusBarHeight = frame.top;

        Bitmap screenSnapshot = Bitmap.createBitmap(screenCache, 0, statusBarHeight, getScreenWidth(activity), getScreenHeight(activity) - statusBarHeight);
        window.destroyDrawingCache();

        return screenSnapshot;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(StringFogHelper.decrypt(""));
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

}
