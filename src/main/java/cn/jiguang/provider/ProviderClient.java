/*
 * Queries a content provider at a URI built once in the constructor from SdkUtils.decryptWithKey.
 * Each query method delegates to ProviderHelper, with no argument or with this app's package name,
 * and turns any exception that escapes into an empty string.
 */
package cn.jiguang.provider;

import android.content.Context;
import android.net.Uri;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscation.strings.runtime.StringDecoder;

public class ProviderClient {

    private Context context;
    private Uri uri;

    public ProviderClient(Context context) {
        this.context = context;
        String uriStr = SdkUtils.decryptWithKey(StringDecoder.decode(""));
        Logger2.verbose(StringDecoder.decode(""),StringDecoder.decode("") + uriStr);
        // Parsed once here; every query below reuses the same uri.
        uri = Uri.parse(uriStr);
    }

    public String queryOwnPackage() {
        try {
            // ProviderHelper catches its own failures and can return null, so callers may see null
            // as well as "" or the provider's string.
            return ProviderHelper.queryProviderWithArg(context,context.getPackageName(), uri);
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return "";
        }
    }

    public String queryContext() {
        try {
            return ProviderHelper.queryProvider(context,uri);
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return "";
        }
    }

    public String queryOwnPackageAlt() {
        try {
            return ProviderHelper.queryProviderAlt(context,context.getPackageName(), uri);
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            return "";
        }
    }

}
