/*
 * Static helpers read, write, replace, clear and delete small cache files by name. The name-based
 * methods first check for a non-null context and a non-empty name, then do their work inside a
 * block locked on the name string. Plain text goes through SdkUtils, which resolves the file with
 * getCacheFile and then reads or writes it. JSON loads and writes, and whole-file replacement, are
 * handed to JCoreManager.onEvent with a numeric action code. Every method catches Throwable and
 * logs it, so callers get null, false or nothing back instead of an exception.
 */
package cn.jiguang.dispatch2;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JCoreManager;

import protection.strings.decoder.StringDecoder;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import java.io.File;

import org.json.JSONObject;

public class FileCache {
   public static String readFile(Context context, String fileName) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            // Locks on the String object itself, so only callers passing the same instance, such
            // as the same literal, are serialized against each other.
            synchronized(fileName) {
               File file = SdkUtils.getCacheFile(context, fileName);
               // A null from getCacheFile means there is no usable file, which reads as null
               // content rather than as an error.
               if (file == null) {
                  return null;
               }

               String content = SdkUtils.readFileText(file);
               return content;
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
         }
      }

      return null;
   }

   public static JSONObject loadJson(Context context, String fileName) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            synchronized(fileName) {
               // The load itself is delegated to JCoreManager.onEvent with action code 42 and the
               // name as the last argument; any result other than a JSONObject, including null,
               // becomes null.
               Object result = JCoreManager.onEvent(context, StringDecoder.decode(""), 42, null, null, fileName);
               if (result instanceof JSONObject) {
                  return (JSONObject)result;
               }
               return null;
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
         }
      }

      return null;
   }

   public static void clearFile(Context context, String fileName) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            synchronized(fileName) {
               File file = SdkUtils.getCacheFile(context, fileName);
               if (file == null) {
                  return;
               }

               // Hands the file to the same SdkUtils call that writeFile uses for writing, but
               // with empty content; unlike removeFile, it does not delete the file.
               SdkUtils.isFileValid(file, "");
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
         }
      }

   }

   public static void removeFile(Context context, String fileName) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            synchronized(fileName) {
               File file = SdkUtils.getCacheFile(context, fileName);
               if (file == null) {
                  return;
               }

               // Deletion runs under the name lock, so it cannot interleave with a read or write
               // in this class that locks the same name instance.
               deleteQuietly(file);
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
         }
      }

   }

   public static boolean replaceFile(Context context, String fileName, String content) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            synchronized(fileName) {
               File file = SdkUtils.getCacheFile(context, fileName);
               if (file == null) {
                  return false;
               } else {
                  // getCacheFile only gates the call here; the replacement itself goes through
                  // onEvent code 79 with the name and content. A null or non-Boolean result makes
                  // the cast or unboxing throw, and the catch turns that into false.
                  boolean result = ((Boolean)JCoreManager.onEvent(context, StringDecoder.decode(""), 79, null, null, fileName, content)).booleanValue();
                  return result;
               }
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean writeJson(Context context, String fileName, JSONObject json) {
      if (context != null && !TextUtils.isEmpty(fileName) && json != null) {
         try {
            synchronized(fileName) {
               Object result = JCoreManager.onEvent(context, StringDecoder.decode(""), 41, null, null, fileName, json);
               // Unlike replaceFile, a null or non-Boolean result is mapped to false without
               // throwing.
               boolean written = result instanceof Boolean ? ((Boolean)result).booleanValue() : false;
               return written;
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return false;
         }
      } else {
         return false;
      }
   }

   public static boolean writeFile(Context context, String fileName, String content) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            synchronized(fileName) {
                boolean written;
               File file = SdkUtils.getCacheFile(context, fileName);
               if (file == null) {
                  return false;
               }

               // The SdkUtils result is passed straight through as the success flag.
               written = SdkUtils.isFileValid(file, content);
               return written;
            }
         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return false;
         }
      } else {
         return false;
      }
   }

   public static void deleteQuietly(File file) {
      try {
         if (file != null && file.exists()) {
            // The boolean from File.delete is ignored, so a file that could not be deleted goes
            // unreported.
            file.delete();
         }
      } catch (Throwable e) {
         Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
      }

   }

   public static void deleteCache(Context context, String fileName) {
      if (context != null && !TextUtils.isEmpty(fileName)) {
         try {
            // a null JSON is never written, so the private file is deleted directly
            boolean handled = writeJson(context, fileName, (JSONObject)null);
            if (!handled) {
               synchronized(fileName) {
                  // Context.deleteFile takes a name in the app's private files directory; it runs
                  // under the same name lock as the other methods.
                  context.deleteFile(fileName);
               }
            }

         } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
         }
      }

   }
}
