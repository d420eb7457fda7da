/*
 * Fetches a per-module resource file from a remote endpoint and keeps a locally cached copy in
 * step with the server's answer. scheduleFetch checks whether the module's fetch interval has
 * passed and, if so, hands a FetchTask to ServiceBridge. The task chooses an address, runs
 * fetchResource, and records the fetch time unless a listener rejects the result. fetchResource
 * builds a JSON request describing the module, app and device, optionally encrypts it with key and
 * iv, posts it, decrypts the reply and passes it to handleResponse. handleResponse acts on the
 * first returned config by its priority, reusing, deleting or downloading the cached file, and
 * downloadFile replaces the cached entry only after its digest matches.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.jiguang.codec.CipherUtils;
import cn.jiguang.codec.AppMetaUtils;
import cn.jiguang.codec.DateFormatter;
import cn.jiguang.codec.DeviceInfo;
import cn.jiguang.codec.FileUtils;
import cn.jiguang.codec.HttpUtils2;
import cn.jiguang.codec.ServiceBridge;
import cn.jiguang.log2.Logger2;
import cn.jiguang.remote.FetchCallbacks;
import cn.jiguang.remote.ReportManager;
import cn.jiguang.remote.RequestKeys;
import cn.jiguang.report3.ReportConfig;
import cn.jiguang.report3.ReportType;

import stringcrypt.runtime.decoder.StringDecoder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceManager {

    /**
     * Lazily created shared instance, built by getInstance on first use.
     */
    private static ResourceManager instance = null;
    private static final String fallbackUrl = new String(new byte[]{});
    private static final String defaultUrl = new String(new byte[]{});
    /**
     * When true, request and reply bodies go through CipherUtils with key and iv, and FetchTask
     * falls back to getDefaultUrl rather than getFallbackUrl; nothing in this class assigns it.
     */
    private boolean enabled = true;
    /**
     * Key and iv are handed to CipherUtils for both encrypting the request and decrypting the
     * reply.
     */
    private String key = new String(new byte[]{});
    private String iv = new String(new byte[]{});

    private ResourceManager() {
    }

    /**
     * Checks the field once without the lock and again inside it, so two threads racing on the
     * first call do not both construct an instance.
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            synchronized (ResourceManager.class) {
                if (instance == null) {
                    instance = new ResourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Turns a decrypted server reply into a local file for module paramInt1, or null; paramInt2 is
     * the file version and is used only in reports. As used here, report status 0 marks a stage
     * starting, 1 its success and 2 a failure with a message.
     */
    private File handleResponse(Context paramContext, int paramInt1, int paramInt2, String paramString) {
        JSONObject localObject2 = null;
        File localFile = null;
        try {
            JSONObject localJSONObject = new JSONObject(paramString);
            // A nonzero error code means the server refused the request: the code and message are
            // logged, the message is reported under TYPE_2001, and nothing on disk changes.
            int errCode = localJSONObject.getInt(StringDecoder.decode(""));
            if (errCode != 0) {
                Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + errCode);
                Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + localJSONObject.getString(StringDecoder.decode("")));
                ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 2, localJSONObject.getString(StringDecoder.decode("")));
                return null;
            }
            // Only the first element of the returned array is used; if it is missing or not an
            // object, the failure is reported here and the null check below returns null.
            JSONArray localJSONArray = localJSONObject.getJSONArray(StringDecoder.decode(""));
            localObject2 = localJSONArray.optJSONObject(0);
            if (localObject2 == null) {
                ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 2, StringDecoder.decode(""));
            }
        } catch (Throwable localThrowable) {
            Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + localThrowable);
            ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 2, localThrowable.getMessage());
        }
        if (localObject2 == null) {
            Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode(""));
            return null;
        }
        // A config that fromJson cannot build takes the else branch, which logs the raw reply and
        // reports failure.
        ReportConfig localReportConfig = ReportConfig.fromJson(localObject2);
        if (localReportConfig != null) {
            int priority = localReportConfig.priority;
            // The enabled flag and flag value from the config are pushed to ReportManager before
            // the priority is acted on, whatever that priority is.
            ReportManager.getInstance().updateEnabled(paramContext, localReportConfig.enabled);
            ReportManager.getInstance().updateFlag(paramContext, localReportConfig.flag);
            // Priorities 2 and 1 both just load the cached file for this config; 3 deletes the
            // cached file and stores an empty entry for the module; 0 reuses the cache or
            // downloads.
            if (priority == 2) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                localFile = CacheManager.loadFile(paramContext, localReportConfig, true);
            } else if (priority == 1) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                localFile = CacheManager.loadFile(paramContext, localReportConfig, true);
            } else if (priority == 3) {
                // The file is looked up and deleted before the entry is overwritten, because
                // deleteCache finds the file through the stored entry.
                deleteCache(paramContext, paramInt1);
                CacheManager.putString(paramContext, paramInt1, "", false);
            } else if (priority == 0) {
                // Reports TYPE_2000 and TYPE_2002 as started only when a download is actually
                // needed.
                if (needsDownload(localReportConfig, paramContext)) {
                    ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2000, 0, null);
                    ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2002, 0, null);
                    // extra is the download address given to HttpUtils2.downloadFile; without it
                    // nothing can be fetched, so both stages are reported failed and null is
                    // returned.
                    if (TextUtils.isEmpty(localReportConfig.extra)) {
                        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramInt1 + StringDecoder.decode(""));
                        ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2000, 2, StringDecoder.decode("") + paramInt1 + StringDecoder.decode(""));
                        ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2002, 2, StringDecoder.decode("") + paramInt1 + StringDecoder.decode(""));
                        return null;
                    }
                    // A download that leaves no file is reported as a TYPE_2000 failure, but the
                    // method still goes on to the TYPE_2001 report below.
                    localFile = downloadFile(paramContext, localReportConfig);
                    if (localFile == null || !localFile.exists()) {
                        ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2000, 2, StringDecoder.decode(""));
                    }
                } else {
                    // needsDownload has just checked the cached file's digest
                    localFile = CacheManager.loadFile(paramContext, localReportConfig, false);
                }
            } else {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + priority);
            }
            // Priorities 0 to 3 count as a handled reply and get status 1 even if the download
            // failed; any other value, say 5, is first logged above and then reported with status
            // 2 and the value.
            if ((priority > 3) || (priority < 0)) {
                ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 2, StringDecoder.decode("") + priority);
            } else {
                ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 1, null);
            }
        } else {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramString);
            ReportManager.getInstance().report(paramContext, paramInt1, paramInt2, ReportType.TYPE_2001, 2, StringDecoder.decode(""));
        }
        return localFile;
    }


    /**
     * Runs one request and reply round for module paramInt against the address paramString and
     * returns the resulting file or null. fileId starts at -1 so the catch block has a version to
     * report even if getFileVersion throws.
     */
    private File fetchResource(Context paramContext, int paramInt, String paramString) {
        int fileId = -1;
        try {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramInt + StringDecoder.decode("") + paramString);
            fileId = getFileVersion(paramContext, paramInt);
            JSONObject localJSONObject = new JSONObject();
            localJSONObject.put(RequestKeys.MODULE_ID, paramInt);
            localJSONObject.put(RequestKeys.FILE_VERSION, fileId);
            // Bundle value 4 must be present and numeric; otherwise the fetch stops before any
            // report or network call.
            String version = CacheManager.getBundleString(paramInt, 4);
            if (TextUtils.isEmpty(version)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return null;
            }
            int localInt1 = -1;
            try {
                localInt1 = Integer.parseInt(version);
                localJSONObject.put(RequestKeys.BUNDLE_VERSION, localInt1);
            } catch (Throwable localThrowable2) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + localThrowable2.getMessage());
                return null;
            }
            // The TYPE_2001 start report is sent only once the request's prerequisites are met.
            ReportManager.getInstance().report(paramContext, paramInt, fileId, ReportType.TYPE_2001, 0, null);
            JSONArray requestArray = new JSONArray();
            requestArray.put(localJSONObject);
            // Collects app and device details for the request envelope; null strings below are
            // sent as empty strings so every field is present.
            long serviceLong = ServiceBridge.getServiceLong(paramContext);
            String localObject2 = AppMetaUtils.getAppKey(paramContext);
            String localObject3 = AppMetaUtils.getChannel(paramContext);
            PackageInfo localPackageInfo = ServiceBridge.getPackageInfo(paramContext, Integer.valueOf(0));
            String localObject5 = "";
            if (localPackageInfo != null) {
                localObject5 = localPackageInfo.versionName;
            }
            String localObject6 = "";
            ApplicationInfo localObject7 = paramContext.getApplicationInfo();
            if (localObject7 != null) {
                localObject6 = paramContext.getPackageManager().getApplicationLabel(localObject7).toString();
            }
            JSONObject localObject8 = DeviceInfo.getDeviceInfo(paramContext);
            if (localObject8 == null) {
                localObject8 = null;
            }
            // Envelope: a one-element modules array holding module id, file version and bundle
            // version, plus timestamp, app key, service id, channel, version name, app label,
            // package name and device info.
            JSONObject localJSONObject2 = new JSONObject();
            localJSONObject2.put(RequestKeys.MODULES, requestArray);
            localJSONObject2.put(RequestKeys.TIMESTAMP, System.currentTimeMillis());
            localJSONObject2.put(RequestKeys.APP_KEY, localObject2 == null ? "" : localObject2);
            localJSONObject2.put(RequestKeys.SERVICE_ID, serviceLong);
            localJSONObject2.put(RequestKeys.CHANNEL, localObject3 == null ? "" : localObject3);
            localJSONObject2.put(RequestKeys.VERSION_NAME, localObject5 == null ? "" : localObject5);
            localJSONObject2.put(RequestKeys.APP_NAME, localObject6);
            localJSONObject2.put(RequestKeys.PACKAGE_NAME, paramContext.getPackageName());
            localJSONObject2.put(RequestKeys.DEVICE_INFO, localObject8 == null ? "" : localObject8);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramString);
            String str = localJSONObject2.toString();
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + str);
            // When enabled, the body is replaced by its Base64 ciphertext; if encryption yields
            // nothing, the fetch stops without a failure report.
            if (this.enabled) {
                str = CipherUtils.encryptToBase64(localJSONObject2.toString().getBytes(), this.key, this.iv);
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + str);
                if (TextUtils.isEmpty(str)) {
                    return null;
                }
            }
            // Posts the body and receives the raw reply text.
            str = decrypt(paramString, str);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + str);
            // The reply is decrypted only when encryption is on and the reply is non-empty; a
            // decryption error is caught by the outer catch and reported.
            if (this.enabled && !TextUtils.isEmpty(str)) {
                str = new String(CipherUtils.decryptFromBase64(str, this.key, this.iv));
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + str);
            }
            File file = null;
            // An empty reply is reported as a TYPE_2001 failure instead of being parsed.
            if (!TextUtils.isEmpty(str)) {
                file = handleResponse(paramContext, paramInt, fileId, str);
            } else {
                ReportManager.getInstance().report(paramContext, paramInt, fileId, ReportType.TYPE_2001, 2, StringDecoder.decode(""));
                return null;
            }
            return file;
        } catch (Throwable localThrowable1) {
            Logger2.warnFile(StringDecoder.decode(""), StringDecoder.decode("") + localThrowable1.getMessage());
            ReportManager.getInstance().report(paramContext, paramInt, fileId, ReportType.TYPE_2001, 2, localThrowable1.getMessage());
            return null;
        } finally {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramInt + StringDecoder.decode(""));
        }
    }


    /**
     * Downloads the file named by config.extra to a path built from subject, type and count, with
     * a 10000 ms timeout. It keeps the file only when its digest equals subject, ignoring case,
     * and then makes it the module's cached entry.
     */
    private File downloadFile(Context paramContext, ReportConfig paramReportConfig) {
        int fileId = getFileVersion(paramContext, paramReportConfig.type);
        File localFile = FileCacheHelper.buildFile(paramContext, paramReportConfig.subject, paramReportConfig.type, paramReportConfig.count);
        File downloaded = HttpUtils2.downloadFile(paramReportConfig.extra, 10000, localFile.getAbsolutePath());
        if (downloaded != null) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + paramReportConfig.extra + StringDecoder.decode("") + localFile);
            ReportManager.getInstance().report(paramContext, paramReportConfig.type, fileId, ReportType.TYPE_2002, 1, null);
            ReportManager.getInstance().report(paramContext, paramReportConfig.type, fileId, ReportType.TYPE_2003, 0, null);
            // TYPE_2003 covers digest verification, started only after a successful download.
            String md5 = FileUtils.computeFileDigest(localFile.getAbsolutePath());
            // An empty digest or a mismatch deletes the new file, and the stored entry is left
            // untouched.
            if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(paramReportConfig.subject)) {
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + md5 + StringDecoder.decode("") + paramReportConfig.subject);
                ReportManager.getInstance().report(paramContext, paramReportConfig.type, fileId, ReportType.TYPE_2003, 2, StringDecoder.decode(""));
                localFile.delete();
            } else {
                // The old file is looked up before the new config json is stored, so it still
                // refers to the previous entry; it is then deleted.
                File oldFile = CacheManager.loadFileById(paramContext, paramReportConfig.type);
                CacheManager.putString(paramContext, paramReportConfig.type, paramReportConfig.json, true);
                if ((oldFile != null) && (oldFile.exists())) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + oldFile.getAbsolutePath());
                    oldFile.delete();
                }
                Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                ReportManager.getInstance().report(paramContext, paramReportConfig.type, fileId, ReportType.TYPE_2003, 1, null);
            }
        } else {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + paramReportConfig.extra + StringDecoder.decode(""));
            ReportManager.getInstance().report(paramContext, paramReportConfig.type, fileId, ReportType.TYPE_2002, 2, StringDecoder.decode(""));
        }
        // A path with nothing on disk becomes null, so failed or rejected downloads yield null.
        if (!localFile.exists()) {
            localFile = null;
        }
        return localFile;
    }


    /**
     * Static entry point that forwards to fetchResource; FetchTask reaches the private method
     * through it.
     */
    public static File fetchResourceFor(ResourceManager paramResourceManager, Context paramContext, int paramInt, String paramString) {
        return paramResourceManager.fetchResource(paramContext, paramInt, paramString);
    }


    /**
     * Despite the name, it does no decryption: it posts paramString2 as the body to paramString1
     * with a 10000 ms timeout and returns the reply text.
     */
    private String decrypt(String paramString1, String paramString2) {
        return HttpUtils2.postRequest(paramString1, 10000, paramString2);
    }


    /**
     * Stores the time in private shared preferences under a key built from a prefix plus the
     * module id; apply writes in the background, and any error is swallowed so recording the time
     * never fails the task.
     */
    private void saveTimestamp(Context paramContext, int paramInt, long timestamp) {
        try {
            SharedPreferences sharedPreferences = paramContext.getSharedPreferences(StringDecoder.decode(""), 0);
            sharedPreferences.edit().putLong(StringDecoder.decode("") + paramInt, timestamp).apply();
        } catch (Throwable ignored) {
        }
    }


    /**
     * Static wrapper used by FetchTask to record a module's fetch time.
     */
    public static void saveTimestampFor(ResourceManager paramResourceManager, Context paramContext, int paramInt, long timestamp) {
        paramResourceManager.saveTimestamp(paramContext, paramInt, timestamp);
    }


    /**
     * Null-safe delete; the result of delete is ignored.
     */
    private void deleteFile(File paramFile) {
        if ((paramFile != null) && (paramFile.exists())) {
            paramFile.delete();
        }
    }


    /**
     * Static read of the enabled flag for FetchTask.
     */
    public static boolean isEnabled(ResourceManager paramResourceManager) {
        return paramResourceManager.enabled;
    }


    /**
     * Returns false when loadFile finds a usable cached file for this config, after storing the
     * config json for the module with the false flag; returns true when a download is needed.
     */
    private boolean needsDownload(ReportConfig paramReportConfig, Context paramContext) {
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
        File localFile = CacheManager.loadFile(paramContext, paramReportConfig, true);
        Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + localFile);
        if (localFile != null) {
            CacheManager.putString(paramContext, paramReportConfig.type, paramReportConfig.json, false);
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + localFile.getAbsolutePath());
            return false;
        }
        return true;
    }


    public static String getDefaultUrl() {
        return defaultUrl;
    }


    /**
     * Reads the last fetch time and the interval, both under keys built from a prefix plus the
     * module id. With a last fetch at 1,000,000 ms and the default interval, a fetch becomes due
     * once the clock passes 87,400,000 ms.
     */
    private boolean isFetchDue(Context context, int paramInt) {
        boolean fetch = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(StringDecoder.decode(""), 0);
        long lastFetchTime = sharedPreferences.getLong(StringDecoder.decode("") + paramInt, 0L);
        long cacheTtl = sharedPreferences.getLong(StringDecoder.decode("") + paramInt, 86400000L);
        // Due when never fetched or the interval (one day by default) has passed
        if ((lastFetchTime <= 0L) || (System.currentTimeMillis() > lastFetchTime + cacheTtl)) {
            fetch = true;
        }
        // A fetch that is not due logs the last fetch time, formatted.
        if (!fetch) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode("") + DateFormatter.formatTime(lastFetchTime));
        }
        return fetch;
    }


    public static String getFallbackUrl() {
        return fallbackUrl;
    }


    /**
     * Deletes whatever file the module's stored entry points to, if it exists.
     */
    private void deleteCache(Context context, int paramInt) {
        deleteFile(CacheManager.loadFileById(context, paramInt));
    }


    /**
     * Version sent to the server. With no cached file it uses bundle value 4, so a value of 12
     * gives 12 and a missing or non-numeric value gives -1. With a cached file it uses the stored
     * config's count.
     */
    public int getFileVersion(Context context, int paramInt) {
        ReportConfig config = CacheManager.getFileInfo(context, paramInt);
        if (CacheManager.loadFileById(context, paramInt) == null) {
            String version = CacheManager.getBundleString(paramInt, 4);
            try {
                return Integer.parseInt(version);
            } catch (Throwable ignored) {
                return -1;
            }
        }
        return config.count;
    }

    /**
     * Runnable that carries scheduleFetch's arguments; fileName holds the address handed to
     * fetchResource as its endpoint.
     */
    public class FetchTask implements Runnable {

        private Context context;
        private int moduleId;
        private String fileName;
        private FetchCallbacks.FileListener listener;

        public FetchTask(Context paramContext, int paramInt, String paramString, FetchCallbacks.FileListener paramI) {
            this.context = paramContext;
            this.moduleId = paramInt;
            this.fileName = paramString;
            this.listener = paramI;
        }

        @Override
        public void run() {
            try {
                if (TextUtils.isEmpty(this.fileName)) {
                    // With no caller-supplied address, the default or fallback address is used,
                    // chosen by the enabled flag.
                    this.fileName = isEnabled(ResourceManager.this) ? getDefaultUrl() : getFallbackUrl();
                }
                // When the service flag is set and its tag is non-empty, the tag replaces any
                // address, including one given by the caller.
                if ((ServiceBridge.getServiceFlag()) && (!TextUtils.isEmpty(ServiceBridge.getServiceTag()))) {
                    this.fileName = ServiceBridge.getServiceTag();
                }
                File file = fetchResourceFor(ResourceManager.this, this.context, this.moduleId, this.fileName);
                if (file == null) {
                    Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                // The fetch time is saved when there is no listener, even for a null file, or when
                // the listener returns true; a false return leaves the old time, so isFetchDue
                // reports the fetch as due again.
                if ((this.listener == null) || (this.listener.onFileFetched(file))) {
                    saveTimestampFor(ResourceManager.this, this.context, this.moduleId, System.currentTimeMillis());
                }
            } catch (Throwable e) {
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
            }
        }
    }


    /**
     * Hands a FetchTask to ServiceBridge as the single element of the argument array, but only
     * when isFetchDue agrees. The time is recorded only when the task runs, so calls made before
     * then still find the fetch due.
     */
    public void scheduleFetch(Context paramContext, int paramInt, String paramString, FetchCallbacks.FileListener paramA) {
        if (isFetchDue(paramContext, paramInt)) {
            ServiceBridge.invokeService(paramContext, StringDecoder.decode(""), 76, null, null, new Object[]{new FetchTask(paramContext, paramInt, paramString, paramA)});
        }
    }
}
