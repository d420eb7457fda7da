/*
 * Calls a named method on a content provider and pulls a string out of the returned Bundle. The
 * method name comes from SdkUtils.decryptWithKey, and an empty name returns "" at once. On API 17
 * and above the call goes through an unstable ContentProviderClient that is closed or released
 * afterwards; older versions call through the ContentResolver directly. The three public methods
 * differ in whether a string argument is passed and whether Exception or Throwable is caught.
 */
package cn.jiguang.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscation.strings.runtime.StringDecoder;

public class ProviderHelper {

    @TargetApi(11)
    public static String queryProvider(Context context,Uri uri) {
        // Stays null if anything below throws, so the result can be null, "" or the provider's
        // string.
        String result = null;

        try {
            String method = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(method)) {
                return "";
            }

            Bundle bundle = null;
            // An unstable client lets a crash of the provider's process surface as an exception
            // here instead of also ending this process.
            if (Build.VERSION.SDK_INT >= 17) {
                ContentProviderClient client = context.getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
                bundle = client.call(method, null, null);
                if (client != null) {
                    // close() replaces release() from API 24
                    if (Build.VERSION.SDK_INT >= 24) {
                        client.close();
                    }else{
                        client.release();
                    }
                }
            } else {
                bundle = context.getContentResolver().call(uri, method, null, null);
            }

            // A missing key yields -1 and takes the else branch; only a code of exactly 0 counts
            // as success and is logged.
            int errorCode = bundle.getInt(StringDecoder.decode(""),-1);

            if (errorCode == 0) {
                result = bundle.getString(StringDecoder.decode(""));
                Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("") + result);
            } else {
                // On a non-zero code a string is still read from the Bundle, so a failed call can
                // return text rather than null.
                result = bundle.getString(StringDecoder.decode(""));
            }
        } catch (Exception e) {
            // Any exception from the lookup, the call or the Bundle reads ends here; it is only
            // logged and result keeps whatever was set.
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }

        return result;
    }

    @TargetApi(11)
    public static String queryProviderWithArg(Context context, String arg, Uri uri) {
        String result = null;

        try {
            String method = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(method)) {
                return "";
            }

            Bundle bundle = null;
            if (Build.VERSION.SDK_INT >= 17) {
                ContentProviderClient client = context.getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
                // arg goes in the call's argument slot; extras stay null.
                bundle = client.call(method, arg, null);
                if (client != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        client.close();
                    } else {
                        client.release();
                    }
                }
            } else {
                bundle = context.getContentResolver().call(uri, method, arg, null);
            }

            int errorCode = bundle.getInt(StringDecoder.decode(""),-1);

            if (errorCode == 0) {
                result = bundle.getString(StringDecoder.decode(""));
                Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("") + result);
            } else {
                result = bundle.getString(StringDecoder.decode(""));
            }
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }

        return result;
    }

    @TargetApi(11)
    public static String queryProviderAlt(Context context, String arg, Uri uri) {
        String result = null;

        try {
            String method = SdkUtils.decryptWithKey(StringDecoder.decode(""));
            if (TextUtils.isEmpty(method)) {
                return "";
            }

            Bundle bundle = null;
            if (Build.VERSION.SDK_INT >= 17) {
                ContentProviderClient client = context.getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
                bundle = client.call(method, arg, null);
                if (client != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        client.close();
                    } else {
                        client.release();
                    }
                }
            } else {
                bundle = context.getContentResolver().call(uri, method, arg, null);
            }

            int errorCode = bundle.getInt(StringDecoder.decode(""),-1);

            if(errorCode == 0) {
                result = bundle.getString(StringDecoder.decode(""));
                Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("") + result);
            }else {
                result = bundle.getString(StringDecoder.decode(""));
            }
        } catch (Throwable th) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + th.getMessage());
        }

        return result;
    }
}
