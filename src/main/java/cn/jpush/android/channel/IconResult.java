/*
 * A plain holder: whoever loads the icon sets type and the one matching field, and readers check
 * type or errorCode before using it.
 */
package cn.jpush.android.channel;

import android.graphics.Bitmap;

/** An icon loaded for a notification: a bitmap (100), a resource (101) or an Icon (102), or an error code. */
public class IconResult {
    private int type;
    private int errorCode;
    private Bitmap bitmap;
    /**
     * Held as Object, so a reader casts it; it goes with type 102.
     */
    private Object icon;
    private int resId;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
    public Object getIcon() { return icon; }
    public void setIcon(Object icon) { this.icon = icon; }
    public int getResId() { return resId; }
    public void setResId(int resId) { this.resId = resId; }
}
