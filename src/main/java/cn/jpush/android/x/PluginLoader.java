/*
 * Loads a plugin archive named in JCoreHelper's dynamic info into a PluginLoader that holds a
 * class loader, the archive's package name and a Resources built over the archive. load reads a
 * Map from getDyInfo, and loadPlugin parses the package info, builds the assets and wraps the path
 * in a PluginClassLoader. Callers then use loadClass or getIntConstant, which resolve names
 * through that loader. On failure, logging comes first, then null, or 0 for a constant.
 */
package cn.jpush.android.x;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import strings.strings.decoder.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class PluginLoader {
      private ClassLoader classLoader;
      private String packageName;
      private Resources resources;

      private static PackageInfo getPackageInfo(Context context, String str) {
            return context.getPackageManager().getPackageArchiveInfo(str, 1);
      }

      /**
       * Returns null when the info is not a Map, when its path entry is empty, when the archive
       * can't be parsed, or when anything throws, including a ClassCastException from a map entry
       * that is not a String.
       */
      public static PluginLoader load(Context context) {
            try {
                  Object dyInfo = JCoreHelper.getDyInfo(context, 2);
                  Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + dyInfo);
                  if (dyInfo != null && (dyInfo instanceof Map)) {
                        Map map = (Map) dyInfo;
                        String str = (String) map.get(StringDecoder.decode(""));
                        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + str);
                        if (!TextUtils.isEmpty(str)) {
                              // The two other map entries become the DexClassLoader's
                              // optimized-dex directory and its native library path.
                              return loadPlugin(context, str, (String) map.get(StringDecoder.decode("")), (String) map.get(StringDecoder.decode("")));
                        }
                  }
            } catch (Throwable th) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
            }
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
      }

      private static PluginLoader loadPlugin(Context context, String str, String str2, String str3) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            PackageInfo packageInfo = getPackageInfo(context, str);
            // getPackageArchiveInfo gives null for a path that is not a readable package, and then
            // nothing else is built.
            if (packageInfo != null) {
                  Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + packageInfo.packageName);
                  AssetManager assetManager = AssetManager.class.newInstance();
                  // The archive path is added to a new AssetManager through a method found by
                  // reflection, so resources come from the plugin while display metrics and
                  // configuration come from the host.
                  AssetManager.class.getMethod(StringDecoder.decode(""), new Class[]{String.class}).invoke(assetManager, new Object[]{str});
                  Resources resources = new Resources(assetManager, context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
                  PluginLoader pluginLoader = new PluginLoader();
                  pluginLoader.setResources(resources);
                  pluginLoader.setPackageName(packageInfo.packageName);
                  pluginLoader.setClassLoader(new PluginClassLoader(str, str2, str3, context.getClassLoader()));
                  Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + str);
                  return pluginLoader;
            }
            Logger.d(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
      }

      /**
       * Reads a static int field named str2 from the class packageName + separator + str. Because
       * get(null) works only for static fields, a missing class, a missing field, a non-Integer
       * value or an unset loader all give 0.
       */
      public int getIntConstant(String str, String str2) {
            int i = 0;
            String str3 = this.packageName + StringDecoder.decode("") + str;
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + str3 + StringDecoder.decode("") + str2);
            try {
                  return ((Integer) this.classLoader.loadClass(str3).getField(str2).get(null)).intValue();
            } catch (Throwable th) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
                  return i;
            }
      }

      public void setResources(Resources resources) {
            this.resources = resources;
      }

      public void setClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
      }

      public void setPackageName(String str) {
            this.packageName = str;
      }

      /**
       * Only ClassNotFoundException becomes null, so a call before setClassLoader throws
       * NullPointerException.
       */
      public Class loadClass(String str) {
            try {
                  return this.classLoader.loadClass(str);
            } catch (ClassNotFoundException e) {
                  Logger.ww(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                  return null;
            }
      }
}
