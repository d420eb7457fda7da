/*
 * Reads a single id from a content provider whose URI is decrypted once, in the constructor.
 * queryId passes the key as the only selection argument and returns the first row's value of a
 * fixed column. A null or empty key returns "" without querying. A null cursor, no rows or an
 * exception returns null.
 */
package cn.jiguang.idprovider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import obfuscated.strings.decoder.StringDecoder;

public class ProviderIdReader {

    private Context context;
    private String providerUri;

    public ProviderIdReader(Context context) {
        providerUri = "";
        this.context = context;
        providerUri = SdkUtils.decryptWithKey(StringDecoder.decode(""));
    }

    public String queryId(String key) {
        String result = null;
        if (TextUtils.isEmpty(key)) return "";
        try {
            Uri uri = Uri.parse(providerUri);
            Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{key}, null);
            if (cursor != null) {
                // Only the first row is read; when the cursor is empty, result stays null.
                if (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
                }
                cursor.close();
            } else {
                Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        } catch (Exception e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return result;
    }
}
