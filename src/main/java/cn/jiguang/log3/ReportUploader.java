/*
 * Uploads the log file that FileLogger writes. uploadCache schedules a delayed task. The task
 * encrypts the log into a separate file named with the app label and a report timestamp from
 * ReportHelper, asks the server for an upload target through postReport, and passes the encrypted
 * copy to HttpUploader. The source log is deleted only after a successful upload. postReport sends
 * a JSON POST, signed from the app key, that timestamp and a stored secret, and returns a value
 * from the response on success.
 */
package cn.jiguang.log3;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.util.FileCipher;
import cn.jiguang.util.HttpUploader;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.tasks.TaskExecutor;
import cn.jiguang.cache3.ConfigItem;
import cn.jiguang.cache3.PreferenceStore;
import cn.jiguang.codec.BytesDecoder;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.report6.ConfigConstants;
import cn.jiguang.router.DeviceIdProvider;
import cn.jiguang.util2.DeviceInfo;
import cn.jiguang.util2.StringUtils2;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;

import stringguard.runtime.decoder.StringDecoder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地日志文件上报
 */
public class ReportUploader {
    /**
     * The default endpoint. overrideUrl replaces it only when ConfigConstants.overrideEnabled is
     * set and overrideUrl is non-empty.
     */
    private static final String reportUrl = BytesDecoder.decode(new byte[]{});
    public static String overrideUrl = "";

    public static String requestReport(Context context, String filePath) {
        return postReport(context, filePath);
    }

    public static void uploadCache(final Context context) {
        if (context == null) return;
        // The delay is read in seconds, and any value of 10 or less, including 0 or negative,
        // becomes 10. For example, 30 gives a delay of 30000 ms and 3 gives 10000 ms.
        int timeSec = PreferenceStore.getValue(context, ConfigItem.intZeroForcedTwo());
        if (timeSec <= 10) {
            timeSec = 10;
        }
        TaskExecutor.schedule(StringDecoder.decode(""), new TaskCallback() {
            @Override
            public void execute() {
                try {
                    long reportTs = ReportHelper.getLongInfo(context);
                    // A zero timestamp means no report is requested. postReport also needs it for
                    // signing and the file name embeds it.
                    if (reportTs == 0) {
                        return;
                    }
                    String baseDir = context.getFilesDir() + File.separator + FileLogger.logDir + File.separator;
                    File srcFile = new File(baseDir + FileLogger.logFileName);
                    // Checks for the directory first, then for a missing or empty log, so nothing
                    // is uploaded in either case.
                    if (!srcFile.getParentFile().exists()) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                        return;
                    }
                    if (!srcFile.exists() || srcFile.length() == 0) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                        return;
                    }
                    String appName = DeviceInfo.getAppLabel(context);
                    String reportFileName = StringDecoder.decode("") + appName + StringDecoder.decode("") + reportTs + StringDecoder.decode("");
                    File dstFile = new File(baseDir + reportFileName);
                    // A copy left by an earlier attempt is recreated, so stale encrypted content
                    // is not reused.
                    if (!dstFile.exists()) {
                        dstFile.createNewFile();
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + dstFile.getName());
                    } else {
                        dstFile.delete();
                        dstFile.createNewFile();
                        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + dstFile.getName());
                    }
                    FileCipher.encryptFile(DeviceIdProvider.getAppKey(context), srcFile, dstFile);
                    // An empty output counts as failed encryption, and the copy is removed.
                    if (dstFile.length() == 0) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                        dstFile.delete();
                        return;
                    }
                    // postReport signals failure with either null or "". TextUtils.isEmpty treats
                    // both the same.
                    String reportUrl = requestReport(context, reportFileName);
                    if (TextUtils.isEmpty(reportUrl)) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                        dstFile.delete();
                        return;
                    }
                    Map<String, String> extra = new HashMap<>();
                    // The uploader receives the report file name and the value returned by the
                    // server.
                    extra.put(StringDecoder.decode(""), reportFileName);
                    extra.put(StringDecoder.decode(""), reportUrl);
                    boolean uploadSuccess = HttpUploader.uploadFile(HttpUploader.uploadTag, dstFile, extra);
                    // The source is kept after a failed upload, so the next scheduled run sends it
                    // again. The encrypted copy is removed either way.
                    if (uploadSuccess) {
                        srcFile.delete();
                    }
                    dstFile.delete();
                } catch (Throwable e) {
                    Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
                }
            }
        }, timeSec * 1000);
    }

    /**
     * 请求上传cache
     */
    private static String postReport(Context context, String fileName) {
        // Stays "" and serves as the fallback when the response lacks the nested object.
        String reportId = "";
        try {
            String appKey = DeviceIdProvider.getAppKey(context);
            if (TextUtils.isEmpty(appKey)) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return "";
            }
            String postUrl = reportUrl;
            if (ConfigConstants.overrideEnabled && !TextUtils.isEmpty(overrideUrl)) {
                postUrl = overrideUrl;
            }
            long ts = ReportHelper.getLongInfo(context);
            // From here on, null is returned for a missing timestamp, a missing secret, an empty
            // hash or a non-200 status. "" is returned for a missing app key, an exception or an
            // unmatched response.
            if (ts == 0) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            String password = ReportHelper.getSavedString(context);
            if (TextUtils.isEmpty(password))
            {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode(""));

                return null;
            }
            JSONObject params = new JSONObject();
            params.put(StringDecoder.decode(""), appKey);
            params.put(StringDecoder.decode(""), ts);
            params.put(StringDecoder.decode(""), StringDecoder.decode(""));
            params.put(StringDecoder.decode(""), fileName);

            // Two-stage signature: the uppercased hex hash of the secret is the salt, then the
            // timestamp string with the salt appended is hashed again and uppercased. For example,
            // ts 1700 gives hash("1700" + SALT).
            String salt = StringUtils2.hashStringToHex(password).toUpperCase();
            String userPwd = StringUtils2.hashStringToHex(String.valueOf(ts) + salt).toUpperCase();
            if (TextUtils.isEmpty(userPwd)) {
                return null;
            }
            // Flags 10 are Base64.NO_WRAP (2) combined with Base64.URL_SAFE (8), giving a
            // single-line, URL-safe token. getBytes uses the platform default charset.
            String authValue = Base64.encodeToString((String.valueOf(ts) + StringDecoder.decode("") + userPwd).getBytes(), 10);
            if (TextUtils.isEmpty(authValue)) {
                return null;
            }
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + postUrl + StringDecoder.decode("") + params.toString());
            HttpRequest request = new HttpRequest(postUrl);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            request.setRequestProperty(StringDecoder.decode(""), appKey);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode("") + authValue);
            request.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            request.setBody(params.toString());
            HttpResponse resp = HttpUtils.httpPost(context, request);
            // The response object is used as returned, and any exception from the call lands in
            // the catch below.
            int responseCode = resp.getResponseCode();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + responseCode);
            if (200 != responseCode) {
                return null;
            }

            String responseData = resp.getResponseBody();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + responseData);
            if(!TextUtils.isEmpty(responseData)){
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + responseData);
                JSONObject js = new JSONObject(responseData);
                int message = js.optInt(StringDecoder.decode(""));
                // Success needs a code of 2000 in the body. The nested object's string field is
                // returned, and optString gives "" when that field is missing.
                if (message == 2000) {
                    return js.optJSONObject(StringDecoder.decode("")) != null ?
                            js.optJSONObject(StringDecoder.decode("")).optString(StringDecoder.decode("")) : reportId;
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        // Reached on an exception, an empty body or any code other than 2000.
        return "";
    }

}
