/*
 * Queries a content provider for one string value, picks the provider URI by a numeric type, and
 * returns the named column of the first row, or null.
 */
package cn.jiguang.provider2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jiguang.log.Logger2;
import cn.jiguang.report6.SdkUtils;

import encrypted.strings.decoder.StringDecoder;

public class ProviderReader {
  private Context context;

  public ProviderReader(Context context) {
    this.context = context;
  }

  /**
   * Type 0 uses a fixed decoded URI and ignores path; types 1 and 2 append path to a decoded
   * prefix. Any other type leaves uri null before the query.
   */
  public String queryValue(int type, String path) {
    String value = null;
    try {
      Uri uri = null;
      switch (type) {
        case 0:
          uri = Uri.parse(SdkUtils.decryptWithKey(StringDecoder.decode("")));
          break;
        case 1:
          path = SdkUtils.decryptWithKey(StringDecoder.decode("")) + path;
          uri = Uri.parse(path);
          break;
        case 2:
          path = SdkUtils.decryptWithKey(StringDecoder.decode("")) + path;
          uri = Uri.parse(path);
          break;
      }
      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
        if (cursor.moveToNext()) {
          // Only the first row is read; an empty cursor leaves value null.
          value = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("")));
        }
        cursor.close();
      } else {
        Logger2.verbose(StringDecoder.decode(""),
            StringDecoder.decode(""));
      }
    } catch (Exception ex) {
      // Errors are logged and the method returns value as it stood, which is null unless a row had
      // already been read.
      Logger2.warn(StringDecoder.decode(""),
          StringDecoder.decode("") + ex.getMessage());
    }
    return value;
  }
}
