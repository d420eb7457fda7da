/*
 * Reads three string identifiers by reflection from a class whose name is decoded at run time,
 * caches them in static fields and returns them as a JSON object string. getDeviceIds loads that
 * class through loadClassSafely, creates an instance with its no-argument constructor, and calls
 * three of its methods, each taking a Context. The lookup runs once: after the first attempt the
 * fields hold either the returned strings or empty strings, so later calls only rebuild the JSON.
 * Any failure is logged and yields an empty string.
 */
package cn.jiguang.deviceid;

import android.content.Context;
import android.os.Build;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import encrypted.strings.decoder.StringDecoder;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceIdentifier {
  private static String primaryId = null;
  private static String secondaryId = null;
  private static String tertiaryId = null;

  /**
   * Tries the context's class loader first on Android 10 (Q) and above, then falls back to
   * Class.forName. A null or blank name, or a failure of the final lookup, raises
   * ClassNotFoundException.
   */
  private static Class<?> loadClassSafely(Context context, String className)
      throws ClassNotFoundException {
    if (className == null || className.trim().length() == 0) {
      throw new ClassNotFoundException(StringDecoder.decode(""));
    }
    Class<?> target = null;
    boolean userContextEnabled = (context != null);
    // With a null context or on older releases, only Class.forName is tried.
    if (userContextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        target = context.getClassLoader().loadClass(className);
        return target;
      } catch (ClassNotFoundException ex) {
        Logger2.warn(StringDecoder.decode(""),
            StringDecoder.decode("") + ex.getMessage());
      }
    }
    try {
      target = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      String warning = String.format(StringDecoder.decode(""), userContextEnabled,
          ex.getLocalizedMessage());
      Logger2.warn(StringDecoder.decode(""), warning);
      throw new ClassNotFoundException(StringDecoder.decode(""), ex);
    }
    return target;
  }

  public static String getDeviceIds(Context context) {
    try {
      // tertiaryId doubles as the "already attempted" flag. Setting all three fields to empty
      // strings first means that a failure partway leaves empty values, and later calls do not
      // retry.
      if (tertiaryId == null) {
        secondaryId = "";
        primaryId = "";
        tertiaryId = "";
        final Class<?> clsId = loadClassSafely(context,
            SdkUtils.decryptWithKey(StringDecoder.decode("")));
        Object idInstance = clsId.newInstance();
        Method mtdGetOAID = clsId.getMethod(SdkUtils.decryptWithKey(StringDecoder.decode("")),
            Context.class);
        Method mtdGetSer = clsId.getMethod(SdkUtils.decryptWithKey(StringDecoder.decode("")),
            Context.class);
        // Each result is kept only if it is a String; otherwise its field stays an empty string.
        Object priDeviceId = clsId.getMethod(SdkUtils.decryptWithKey(StringDecoder.decode("")),
            Context.class).invoke(idInstance, context);
        if (priDeviceId instanceof String) {
          primaryId = (String) priDeviceId;
        }
        Object secDeviceId = mtdGetSer.invoke(idInstance, context);
        if (secDeviceId instanceof String) {
          secondaryId = ((String) secDeviceId);
        }
        Object terDeviceId = mtdGetOAID.invoke(idInstance, context);
        if (terDeviceId instanceof String) {
          tertiaryId = ((String) terDeviceId);
        }
      }
      // The JSON is built from the cached fields, so every call after the first returns the same
      // three values.
      JSONObject deviceIds = new JSONObject();
      deviceIds.put(StringDecoder.decode(""), tertiaryId);
      deviceIds.put(StringDecoder.decode(""),
          secondaryId);
      deviceIds.put(StringDecoder.decode(""), primaryId);
      return deviceIds.toString();
    } catch (Throwable e) {
      Logger2.warnLocal(StringDecoder.decode(""),
          StringDecoder.decode("") + e.getMessage());
      return "";
    }
  }
}
