/*
 * Decides whether device identity data must be reported to a remote service, sends the report and
 * persists the reply. collect drives the flow. It fills the shared MemoryCache from storage
 * through readStoredId and loadToken, then compares cached values with the caller's map to decide
 * whether to report. It then calls requestReport, which assembles the payload from the same caches
 * and stores, and on success writes the reply back into MemoryCache and the stores. Finally, on
 * Wi-Fi with a stored flag set, it starts a LogFileCleaner. Most helpers swallow exceptions and
 * fall back to empty strings or null.
 */
package com.alipay.apmobilesecuritysdk.collector2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.alipay.apmobilesecuritysdk.common.CommonUtils;
import com.alipay.apmobilesecuritysdk.log.LogWriter;
import com.alipay.apmobilesecuritysdk.log.TaskReporter;
import com.alipay.apmobilesecuritysdk.mode.ModeHolder;
import com.alipay.apmobilesecuritysdk.otherid.UmidSdkWrapper;
import com.alipay.apmobilesecuritysdk.collector.PayloadSigner;
import com.alipay.apmobilesecuritysdk.storage.BasicInfo;
import com.alipay.apmobilesecuritysdk.storage.BasicInfoStore;
import com.alipay.apmobilesecuritysdk.storage.DeviceStore;
import com.alipay.apmobilesecuritysdk.storage.ExtendedInfo;
import com.alipay.apmobilesecuritysdk.storage.ExtendedInfoStore;
import com.alipay.apmobilesecuritysdk.storage.MemoryCache;
import com.alipay.apmobilesecuritysdk.storage.PrefsStore;

import app.device.info.SystemInfo;
import app.logfile.LogFileCleaner;
import app.security.device.sdk.core.rpc.ErrorLogger;
import app.security.device.sdk.core.rpc.remote.RemoteReportApi;
import app.security.device.sdk.core.rpc.model.ReportData;
import app.security.device.sdk.core.rpc.model.ReportResult;
import app.support.util.StringUtils2;
import vendor.strings.decoder.StringDecoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class SecurityInfoCollector {
    /**
     * Its label selects the remote client for both the report and the log cleaner.
     */
    private ModeHolder modeHolder = ModeHolder.getInstance();
    private Context context;
    /**
     * The result code that collect returns. It starts at 4 and keeps its previous value if collect
     * throws before assigning it.
     */
    private int lastResult = 4;

    public SecurityInfoCollector(Context context) {
        this.context = context;
    }

    // true if the current time lies inside one of the configured ranges, each end pushed back by a random offset
    private static boolean isInTimeWindow() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
        String[] strArr = {StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")};
        try {
            // The offset is in whole seconds, from 0 up to 86399. It is drawn once per call and
            // shared by all ranges.
            int random = (int) (Math.random() * 24.0 * 60.0 * 60.0) * 1;
            for (String range : strArr) {
                // Each range must hold exactly two space-separated bounds; any other range is
                // skipped.
                String[] bounds = range.split(" ");
                if (bounds != null && bounds.length == 2) {
                    Date date = new Date();
                    Date start = simpleDateFormat.parse(bounds[0] + StringDecoder.decode(""));
                    Date end = simpleDateFormat.parse(bounds[1] + StringDecoder.decode(""));
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(end);
                    // Only the end bound is shifted. Field 13 is Calendar.SECOND, so an offset of
                    // 3600 moves the end one hour later.
                    instance.add(13, random);
                    if (date.after(start) && date.before(instance.getTime())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        // A parse failure also yields false.
        return false;
    }

    private ReportResult requestReport(Map<String, String> map) {
        try {
            ReportData reportData = new ReportData();
            String tokenKey = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String bizDataTwo = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String rpcVersion = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            String loadToken = loadToken(this.context, tokenKey);
            String securityToken = UmidSdkWrapper.getSecurityToken(this.context);
            String sessionValue = DeviceStore.getSessionValue(this.context);
            // A value passed in the map takes precedence over the stored token.
            if (StringUtils2.isNotBlank(bizDataTwo)) {
                reportData.bizDataTwo = bizDataTwo;
            } else {
                reportData.bizDataTwo = loadToken;
            }
            reportData.bizDataThree = securityToken;
            reportData.bizDataFour = sessionValue;
            reportData.os = StringDecoder.decode("");
            String str = "";
            String str2 = "";
            String str3 = "";
            String str4 = "";
            // The first pair of ids comes from the Context-based reads: extended info first, and
            // basic info only when the extended id is blank.
            ExtendedInfo readExtendedInfo = ExtendedInfoStore.readExtendedInfo(this.context);
            if (readExtendedInfo != null) {
                str = readExtendedInfo.imei;
                str3 = readExtendedInfo.mac;
            }
            if (StringUtils2.isBlank(str)) {
                BasicInfo readBasicInfo = BasicInfoStore.readBasicInfo(this.context);
                if (readBasicInfo != null) {
                    str = readBasicInfo.imei;
                    str3 = readBasicInfo.mac;
                }
            }
            // The second pair comes from the loads that take no Context, using the same fallback
            // order.
            ExtendedInfo loadExtendedInfo = ExtendedInfoStore.loadExtendedInfo();
            if (loadExtendedInfo != null) {
                str2 = loadExtendedInfo.imei;
                str4 = loadExtendedInfo.mac;
            }
            if (StringUtils2.isBlank(str2)) {
                BasicInfo loadBasicInfo = BasicInfoStore.loadBasicInfo();
                if (loadBasicInfo != null) {
                    str2 = loadBasicInfo.imei;
                    str4 = loadBasicInfo.mac;
                }
            }
            reportData.extraOne = str;
            reportData.extraTwo = str2;
            reportData.rpcVersion = rpcVersion;
            // The primary id and its companion value come from the first pair when its id is
            // non-blank, otherwise from the second pair. Both ids are also sent separately as
            // extraOne and extraTwo.
            if (StringUtils2.isBlank(str)) {
                reportData.bizDataOne = str2;
                reportData.tag = str4;
            } else {
                reportData.bizDataOne = str;
                reportData.tag = str3;
            }
            reportData.deviceData = PayloadSigner.getParams(this.context, map);
            // Any throwable, including one from the remote call, yields null, which collect treats
            // as status 2.
            return ErrorLogger.createRemoteClient(this.context, this.modeHolder.getLabel()).reportData(reportData);
        } catch (Throwable th) {
            th.printStackTrace();
            LogWriter.logThrowable(th);
            return null;
        }
    }

    public static String getUmid(Context context) {
        String storedId = readStoredId(context);
        // Falls back to a UUID from DeviceStore when no id is stored anywhere.
        return StringUtils2.isBlank(storedId) ? DeviceStore.getOrCreateUuid(context) : storedId;
    }

    public static String loadToken(Context context, String str) {
        try {
            // Runs on every call, before the cache lookup.
            deleteExternalFiles();
            String cachedValue = MemoryCache.getCachedValue(str);
            if (!StringUtils2.isBlank(cachedValue)) {
                return cachedValue;
            }
            String securePref = PrefsStore.getSecurePref(context, str);
            // The stored value is cached even when blank, so an absent preference still returns
            // "".
            MemoryCache.putCachedValue(str, securePref);
            if (!StringUtils2.isBlank(securePref)) {
                return securePref;
            }
        } catch (Throwable th) {
        }
        return "";
    }

    private static String readStoredId(Context context) {
        try {
            // The lookup order is memory cache, then extended info, then basic info. Each loaded
            // record is pushed into MemoryCache even when its id is blank.
            String primaryValue = MemoryCache.getImei();
            if (!StringUtils2.isBlank(primaryValue)) {
                return primaryValue;
            }
            ExtendedInfo loadExtendedInfoOrDefault = ExtendedInfoStore.loadExtendedInfoOrDefault(context);
            if (loadExtendedInfoOrDefault != null) {
                MemoryCache.applyExtendedInfo(loadExtendedInfoOrDefault);
                String str = loadExtendedInfoOrDefault.imei;
                if (StringUtils2.isNotBlank(str)) {
                    return str;
                }
            }
            BasicInfo loadBasicInfoOrDefault = BasicInfoStore.loadBasicInfoOrDefault(context);
            if (loadBasicInfoOrDefault != null) {
                MemoryCache.applyBasicInfo(loadBasicInfoOrDefault);
                String str2 = loadBasicInfoOrDefault.imei;
                if (StringUtils2.isNotBlank(str2)) {
                    return str2;
                }
            }
        } catch (Throwable th) {
        }
        return "";
    }

    private static void deleteExternalFiles() {
        try {
            for (String str : new String[]{StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")}) {
                // Each name is prefixed with a decoded path under the external storage directory.
                // Only files that exist and are writable are deleted, and any error ends the loop
                // silently.
                File file = new File(Environment.getExternalStorageDirectory(), new StringBuilder(StringDecoder.decode("")).append(str).toString());
                if (file.exists() && file.canWrite()) {
                    file.delete();
                }
            }
        } catch (Throwable th) {
        }
    }

    // returns 0 on success or when nothing had to be reported, 1 when the server answered status 3, 4 when no token is available
    public final int collect(Map<String, String> map) {
        boolean needsReport;
        boolean onWifi = false;
        try {
            Context context = this.context;
            LogWriter.saveLog(context, StringUtils2.getOrDefault(map, StringDecoder.decode(""), ""), StringUtils2.getOrDefault(map, StringDecoder.decode(""), ""), getUmid(context));
            String tokenKey = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
            deleteExternalFiles();
            // These calls fill MemoryCache from storage before the comparisons below; their return
            // values are discarded.
            readStoredId(this.context);
            loadToken(this.context, tokenKey);
            MemoryCache.reset();
            // Inside a time window, or when the check is skipped, a report is needed only if the
            // token or the stored id is missing.
            if (isInTimeWindow() || CommonUtils.shouldSkipCheck(this.context)) {
                needsReport = StringUtils2.isBlank(loadToken(this.context, tokenKey)) || StringUtils2.isBlank(readStoredId(this.context));
            } else {
                PayloadSigner.clearCache();
                // Otherwise a report is needed when the freshly computed signature differs from
                // the one cached under getImsi.
                if (!StringUtils2.equalsNullSafe(PayloadSigner.getSignature(this.context, map), MemoryCache.getImsi())) {
                    needsReport = true;
                } else {
                    String quaternaryValue = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
                    String quinaryValue = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
                    // Each map value counts only when it is non-blank and differs from its cached
                    // counterpart, so an empty map value never forces a report. A cache that is
                    // not fresh for this token key also forces one.
                    if (!(!StringUtils2.isNotBlank(quaternaryValue) || StringUtils2.equalsNullSafe(quaternaryValue, MemoryCache.getUtdid())) || !(!StringUtils2.isNotBlank(quinaryValue) || StringUtils2.equalsNullSafe(quinaryValue, MemoryCache.getUmid())) || !MemoryCache.isCacheFresh(this.context, tokenKey)) {
                        needsReport = true;
                    } else if (StringUtils2.isBlank(loadToken(this.context, tokenKey)) || StringUtils2.isBlank(readStoredId(this.context))) {
                        needsReport = true;
                    } else {
                        needsReport = false;
                    }
                }
            }
            Context context2 = this.context;
            SystemInfo.getInstance();
            // The boot time is stored on every call, whether or not a report follows.
            DeviceStore.putDeviceValue(context2, String.valueOf(SystemInfo.getBootTime()));
            if (needsReport) {
                new TaskReporter();
                UmidSdkWrapper.startUmidTaskSync(this.context, ModeHolder.getInstance().getMode());
                ReportResult reportResult = requestReport(map);
                // A null result is treated as status 2, which falls into the failure branch.
                int status = reportResult != null ? reportResult.getStatus() : 2;
                if (status == 1) {
                    // On status 1, the reply fields are written to DeviceStore and MemoryCache,
                    // and the cache is then saved to the extended, basic and preference stores.
                    DeviceStore.putFlag(this.context, reportResult.isTypeEmpty());
                    DeviceStore.putUserValue(this.context, reportResult.getStatusOrEmpty());
                    DeviceStore.putTokenValue(this.context, reportResult.extraTwo);
                    DeviceStore.putDefaultValue(this.context, reportResult.extraOne);
                    DeviceStore.putCookieValue(this.context, reportResult.tag);
                    DeviceStore.putAppValue(this.context, reportResult.memo);
                    // The signature saved here is what the next call compares against in the
                    // freshness check above.
                    MemoryCache.setImsi(PayloadSigner.getSignature(this.context, map));
                    MemoryCache.putCachedValue(tokenKey, reportResult.bizData2);
                    MemoryCache.setImei(reportResult.bizData1);
                    MemoryCache.setMac(reportResult.rpcVersion);
                    String quaternaryValue = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
                    // Net effect: utdid becomes the map value when that is non-blank; otherwise
                    // the cached value is written back unchanged. The umid block below follows the
                    // same rule.
                    if (StringUtils2.isNotBlank(quaternaryValue) && !StringUtils2.equalsNullSafe(quaternaryValue, MemoryCache.getUtdid())) {
                        MemoryCache.setUtdid(quaternaryValue);
                    } else {
                        quaternaryValue = MemoryCache.getUtdid();
                    }
                    MemoryCache.setUtdid(quaternaryValue);
                    String quinaryValue = StringUtils2.getOrDefault(map, StringDecoder.decode(""), "");
                    if (StringUtils2.isNotBlank(quinaryValue) && !StringUtils2.equalsNullSafe(quinaryValue, MemoryCache.getUmid())) {
                        MemoryCache.setUmid(quinaryValue);
                    } else {
                        quinaryValue = MemoryCache.getUmid();
                    }
                    MemoryCache.setUmid(quinaryValue);
                    MemoryCache.reset();
                    ExtendedInfo snapshot = MemoryCache.snapshot();
                    ExtendedInfoStore.saveExtendedInfo(this.context, snapshot);
                    ExtendedInfoStore.reset();
                    BasicInfoStore.saveBasicInfo(this.context, new BasicInfo(MemoryCache.getImei(), MemoryCache.getImsi(), MemoryCache.getMac()));
                    BasicInfoStore.reset();
                    PrefsStore.putSecurePref(this.context, tokenKey, MemoryCache.getCachedValue(tokenKey));
                    PrefsStore.reset();
                    // Records, under the token key, the time of this successful report.
                    DeviceStore.putLongValue(this.context, tokenKey, System.currentTimeMillis());
                    this.lastResult = 0;
                } else if (status == 3) {
                    this.lastResult = 1;
                } else {
                    LogWriter.logMessage(reportResult != null ? new StringBuilder(StringDecoder.decode("")).append(reportResult.resultCode).toString() : StringDecoder.decode(""));
                    // Other statuses still return 0 when a token is already stored, and 4 when
                    // none is.
                    this.lastResult = StringUtils2.isBlank(loadToken(this.context, tokenKey)) ? 4 : 0;
                }
            } else {
                this.lastResult = 0;
            }
            RemoteReportApi createRemoteClient = ErrorLogger.createRemoteClient(this.context, this.modeHolder.getLabel());
            Context context3 = this.context;
            ConnectivityManager connectivityManager = (ConnectivityManager) context3.getSystemService(StringDecoder.decode(""));
            NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // Type 1 is ConnectivityManager.TYPE_WIFI, so the cleaner starts only on a connected
            // Wi-Fi network and only when the stored flag is set.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == 1) {
                onWifi = true;
            }
            if (onWifi && DeviceStore.isFlagSet(context3)) {
                new LogFileCleaner(context3.getFilesDir().getAbsolutePath() + StringDecoder.decode(""), createRemoteClient).start4();
            }
        } catch (Exception e) {
            // Errors are only logged, and collect then returns whatever lastResult already held.
            LogWriter.logThrowable(e);
        }
        return this.lastResult;
    }
}
