/*
 * Wraps android.util.Base64 decoding with DEFAULT flags; malformed input makes decode throw
 * IllegalArgumentException.
 */
package app.initcheck;

import android.util.Base64;

/**
 * Decodes the base64 data that the code keeps its images in.
 */
public class CodecLogger {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
