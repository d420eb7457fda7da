/*
 * Sends one file and a map of form fields as a single multipart POST built entirely in memory. It
 * returns true only when the server answers 200 with a non-empty value under one field of its JSON
 * reply. The body is assembled in this order: each parameter part, the file header part, the raw
 * file bytes and the closing part, all copied into one array whose length is also sent as a
 * request property. An auth header comes from DeviceInfo's shared instance using authKey. Any
 * failure yields false, and the streams and connection are closed in finally.
 */
package cn.jiguang.util;

import android.text.TextUtils;

import cn.jiguang.log3.Logger2;
import cn.jiguang.util2.GeneralUtils;
import cn.jiguang.util2.StringUtils2;

import f07f15.f07f15.ff0157.f07f15_2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class HttpUploader {

    /**
     * Computed once at class initialization from a byte array, and authKey is later passed to
     * buildAuthHeader.
     */
    public static final String authKey = cn.jiguang.u.a.b(new byte[]{});
    public static final String uploadTag = cn.jiguang.u.a.b(new byte[]{});

    public static boolean uploadFile(String url, File file, Map<String, String> params) {
        // This call runs before the try, so a null file or params map throws to the caller instead
        // of returning false.
        Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + url + f07f15_2.ff0157("") + file.getName() + f07f15_2.ff0157("") + params.toString());

        RandomAccessFile byteFile = null;
        DataOutputStream ostream = null;
        InputStream fs = null;
        HttpURLConnection con = null;

        try {
            String BOUNDARY = f07f15_2.ff0157("");

            // Multipart body: form fields, then the file part, then the closing boundary
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                String value = params.get(key);
                // Each field's header and value are formatted as separate strings, and the value
                // is inserted as given, while the file name below goes through escapeString.
                sb.append(String.format(f07f15_2.ff0157(""), f07f15_2.ff0157(""), BOUNDARY, key));
                sb.append(String.format(f07f15_2.ff0157(""), value));
            }

            String filefield = StringUtils2.escapeString(file.getName());
            String startPart = String.format(f07f15_2.ff0157(""), f07f15_2.ff0157(""), BOUNDARY, f07f15_2.ff0157(""), filefield, f07f15_2.ff0157(""));
            String endPart = String.format(f07f15_2.ff0157(""), f07f15_2.ff0157(""));

            // The length is cast to int and the whole file is read into one array, so memory use
            // grows with the file size.
            int fileLen = (int) file.length();
            byte[] bytes = new byte[fileLen];

            byteFile = new RandomAccessFile(file, f07f15_2.ff0157(""));
            byteFile.read(bytes);
            byte[] bodyPre = sb.toString().getBytes();
            byte[] startPartBytes = startPart.getBytes();
            byte[] endPartBytes = endPart.getBytes();
            // total is the exact body length, e.g. 120 bytes of fields, 90 of file header, 1000 of
            // file data and 40 of closing part give 1230, and the same number is sent below
            // through String.valueOf(total).
            int total = bodyPre.length + startPartBytes.length + bytes.length + endPartBytes.length;
            byte[] body = new byte[total];

            // Each copy starts where the previous one ended, so every offset is the running sum of
            // the earlier part lengths.
            System.arraycopy(bodyPre, 0, body, 0, bodyPre.length);
            System.arraycopy(startPartBytes, 0, body, bodyPre.length, startPartBytes.length);
            System.arraycopy(bytes, 0, body, bodyPre.length + startPartBytes.length, bytes.length);
            System.arraycopy(endPartBytes, 0, body, bodyPre.length + startPartBytes.length + bytes.length, endPartBytes.length);

            URL urlc = new URL(url);
            con = (HttpURLConnection) urlc.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod(f07f15_2.ff0157(""));
            con.setRequestProperty(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            con.setRequestProperty(f07f15_2.ff0157(""), f07f15_2.ff0157(""));
            con.setRequestProperty(f07f15_2.ff0157(""), String.valueOf(total));
            con.setRequestProperty(f07f15_2.ff0157(""), DeviceInfo.getInstance().buildAuthHeader(authKey));

            ostream = new DataOutputStream(con.getOutputStream());
            ostream.write(body);
            ostream.flush();

            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            int responseCode = con.getResponseCode();
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + responseCode + f07f15_2.ff0157("") + con.getResponseMessage());

            byte[] buffer = new byte[2048];
            int size;
            String response;
            // Only exactly 200 counts as success, and every other code, including other 2xx codes,
            // takes the error branch.
            if (200 == responseCode) {
                fs = con.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((size = fs.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                }
                response = new String(baos.toByteArray());
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + response);

                // A reply that is not a JSON object throws into the catch below, so it also ends
                // in false.
                JSONObject jsonObject = new JSONObject(response);
                return !TextUtils.isEmpty(jsonObject.optString(f07f15_2.ff0157("")));
            } else {
                // getErrorStream can return null when there is no error body, and the read then
                // throws into the catch, which still returns false.
                fs = con.getErrorStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((size = fs.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                }
                response = new String(baos.toByteArray());
                Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + response);
                return false;
            }
        } catch (Throwable e) {
            Logger2.debug(f07f15_2.ff0157(""), f07f15_2.ff0157("") + e.getMessage());
        } finally {
            GeneralUtils.closeQuietly(ostream);
            GeneralUtils.closeQuietly((Closeable) fs);
            GeneralUtils.closeQuietly(byteFile);
            // con is null if the failure happened before openConnection, so disconnect is called
            // only for an opened connection.
            if(con!=null){
                con.disconnect();
            }
        }

        // Reached only after an exception, because both branches of the status check return
        // directly.
        return false;
    }
}
