/*
 * Compares a JVM system property, named by a decoded string, against a decoded value, ignoring
 * case.
 */
package cn.jiguang.remote;

import android.text.TextUtils;

import encrypted.strings.decoder.StringDecoder;

public class PropertyChecker {
  public static boolean isPropertyEqual() {
    boolean result = false;
    final String property = System.getProperty(StringDecoder.decode(""));
    if (!TextUtils.isEmpty(property)) {
      result = property.equalsIgnoreCase(StringDecoder.decode(""));
    }
    return result;
  }

  /**
   * Returns false for a null or empty property, so it is true only for a nonempty value that
   * differs.
   */
  public static boolean isPropertyNotEqual() {
    boolean result = false;
    final String property = System.getProperty(StringDecoder.decode(""));
    if (!TextUtils.isEmpty(property)) {
      result = !property.equalsIgnoreCase(StringDecoder.decode(""));
    }
    return result;
  }
}
