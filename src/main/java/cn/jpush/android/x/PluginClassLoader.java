/*
 * Loads classes from a dex path, and falls back to a second class loader given by the caller when
 * neither the dex nor its parent has the class.
 */
package cn.jpush.android.x;

import android.util.Log;

import dalvik.system.DexClassLoader;

import strings.strings.decoder.StringDecoder;

public class PluginClassLoader extends DexClassLoader {
      private ClassLoader parentLoader;

      public PluginClassLoader(String str, String str2, String str3, ClassLoader classLoader) {
            // The parent is the loader of DexClassLoader itself, not the caller's loader, so that
            // parent and the dex are searched before parentLoader.
            super(str, str2, str3, DexClassLoader.class.getClassLoader());
            this.parentLoader = classLoader;
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
      }

      @Override
      public Class<?> loadClass(String str) throws ClassNotFoundException {
            try {
                  return super.loadClass(str);
            } catch (ClassNotFoundException e) {
                  try {
                        // Any failure here, not only a missing class, is rethrown as
                        // ClassNotFoundException carrying the class name.
                        return this.parentLoader.loadClass(str);
                  } catch (Throwable th) {
                        throw new ClassNotFoundException(StringDecoder.decode("") + str);
                  }
            }
      }
}
