/*
 * Builds a text report about the running app and device, plus a running log of entries added after
 * construction. The constructor gathers fixed fields once: a session id, package name with version
 * and signing-certificate digests, a numeric value from EventLogger.SequenceCounter, platform
 * identifiers and a device summary. logMessage, logException and logError go through appendEntry
 * into logBuffer, while logDebug and logInfo go through appendRawEntry into rawLog. buildReport
 * parses a query-style string into three tokens and formats them with every stored field and both
 * buffers into one string. Failures in package lookup, signature digests, JSON parsing and stack
 * formatting are caught and replaced by defaults.
 */
package app.logging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import analytics.tracker.SessionTracker;
import analytics.tracker.UtdidManager;
import app.device.DeviceInfo;
import app.device.PackageChecker;
import app.device.TraceLogger;
import app.identity.SessionManager;
import app.text.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Each instance keeps its own buffers and captured fields, so entries logged on one instance never
 * show up in another instance's report.
 */
public class DeviceReport {

    public static final String unusedText01 = StringDecoder.decode("");
    public static final String unusedText02 = StringDecoder.decode("");
    public static final String unusedText03 = StringDecoder.decode("");
    public static final String unusedText04 = StringDecoder.decode("");
    public static final String unusedText05 = StringDecoder.decode("");
    public static final String unusedText06 = StringDecoder.decode("");
    public static final String unusedText07 = StringDecoder.decode("");
    public static final String unusedText08 = StringDecoder.decode("");
    public static final String unusedText09 = StringDecoder.decode("");
    public static final String unusedText10 = StringDecoder.decode("");
    public static final String unusedText11 = StringDecoder.decode("");
    public static final String unusedText12 = StringDecoder.decode("");
    public static final String unusedText13 = StringDecoder.decode("");
    public static final String unusedText14 = StringDecoder.decode("");
    public static final String unusedText15 = StringDecoder.decode("");
    public static final String unusedText16 = StringDecoder.decode("");
    public static final String unusedText17 = StringDecoder.decode("");
    public static final String unusedText18 = StringDecoder.decode("");
    public static final String unusedText19 = StringDecoder.decode("");
    public static final String unusedText20 = StringDecoder.decode("");
    public static final String unusedText21 = StringDecoder.decode("");
    public static final String unusedText22 = StringDecoder.decode("");
    public static final String unusedText23 = StringDecoder.decode("");
    public static final String unusedText24 = StringDecoder.decode("");
    public static final String unusedText25 = StringDecoder.decode("");
    public static final String unusedText26 = StringDecoder.decode("");
    public static final String unusedText27 = StringDecoder.decode("");
    public static final String unusedText28 = StringDecoder.decode("");
    public static final String unusedText29 = StringDecoder.decode("");
    public static final String unusedText30 = StringDecoder.decode("");
    public static final String unusedText31 = StringDecoder.decode("");
    public static final String unusedText32 = StringDecoder.decode("");
    public static final String unusedText33 = StringDecoder.decode("");
    public static final String unusedText34 = StringDecoder.decode("");
    public static final String unusedText35 = StringDecoder.decode("");
    public static final String unusedText36 = StringDecoder.decode("");
    public static final String unusedText37 = StringDecoder.decode("");
    public static final String unusedText38 = StringDecoder.decode("");
    public static final String unusedText39 = StringDecoder.decode("");
    public static final String unusedText40 = StringDecoder.decode("");
    public static final String unusedText41 = StringDecoder.decode("");
    public static final String unusedText42 = StringDecoder.decode("");
    public static final String unusedText43 = StringDecoder.decode("");
    public static final String unusedText44 = StringDecoder.decode("");
    public static final String unusedText45 = StringDecoder.decode("");
    public static final String unusedText46 = StringDecoder.decode("");
    public static final String unusedText47 = StringDecoder.decode("");
    public static final String unusedText48 = StringDecoder.decode("");

    /**
     * Starts as an empty string rather than null so the isEmpty check and concatenation in
     * appendEntry work on the first entry; this class only appends to it and never clears it.
     */
    private String logBuffer = "";
    /**
     * Overwritten on every buildReport call, so it only holds the tokens from the most recent
     * content passed in.
     */
    private String parsedParams;
    /**
     * Same rules as logBuffer, but filled only by appendRawEntry.
     */
    private String rawLog = "";
    /**
     * extraInfo and tagInfo get fixed decoded constants in the constructor, and the remaining
     * fields are computed there once, so every buildReport call on an instance repeats the same
     * values for them.
     */
    private String extraInfo;
    private String appInfo;
    private String platformInfo;
    private String tagInfo;
    private String deviceInfo;
    private String uptimeInfo;
    private String sessionId;

    public static final String unusedText49 = StringDecoder.decode("");
    public static final String unusedText50 = StringDecoder.decode("");
    public static final String unusedText51 = StringDecoder.decode("");
    public static final String unusedText52 = StringDecoder.decode("");
    public static final String unusedText53 = StringDecoder.decode("");
    public static final String unusedText54 = StringDecoder.decode("");
    public static final String unusedText55 = StringDecoder.decode("");
    public static final String unusedText56 = StringDecoder.decode("");
    public static final String unusedText57 = StringDecoder.decode("");
    public static final String unusedText58 = StringDecoder.decode("");
    public static final String unusedText59 = StringDecoder.decode("");
    public static final String unusedText60 = StringDecoder.decode("");
    public static final String unusedText61 = StringDecoder.decode("");
    public static final String unusedText62 = StringDecoder.decode("");
    public static final String unusedText63 = StringDecoder.decode("");
    public static final String unusedText64 = StringDecoder.decode("");
    public static final String unusedText65 = StringDecoder.decode("");
    public static final String unusedText66 = StringDecoder.decode("");
    public static final String unusedText67 = StringDecoder.decode("");

    /**
     * parseParams compares parameter names against these keys ignoring case; jsonKeyValue is also
     * the field name read from the JSON carried under jsonParamKey.
     */
    public static final String paramKeyId = StringDecoder.decode("");
    public static final String jsonKeyValue = StringDecoder.decode("");
    public static final String paramKeyAlt = StringDecoder.decode("");
    public static final String jsonParamKey = StringDecoder.decode("");
    public static final String textParamKey = StringDecoder.decode("");

    /**
     * Sends the entry to TraceLogger, then appends it to logBuffer; synchronized so two threads
     * appending at once cannot both read the old buffer and drop one entry.
     */
    private synchronized void appendEntry(String eventId, String level, String message) {
        TraceLogger.logDebug(StringDecoder.decode(""), String.format(StringDecoder.decode(""), eventId, level, message));
        String prefix = "";
        // The separator goes only between entries, so the first entry has no leading separator:
        // after two calls the buffer is entry1, separator, entry2.
        if (!TextUtils.isEmpty(logBuffer)) {
            prefix = StringDecoder.decode("");
        }
        // An empty message becomes a fixed default; message and timestamp are sanitized, but
        // eventId and level are inserted as given.
        String suffix = String.format(StringDecoder.decode(""), eventId, level,
                TextUtils.isEmpty(message) ? StringDecoder.decode("") : sanitize(message), sanitize(currentDate()));
        // Each append copies the whole buffer into a new string, so the cost of an append grows
        // with everything logged so far.
        logBuffer = logBuffer + prefix + suffix;
    }

    /**
     * With a null context both fields keep their decoded defaults; if the lookup fails after
     * getPackageName, the real package name is kept with the default signInfo.
     */
    private static String buildAppInfo(Context context) {
        String pkgName = StringDecoder.decode("");
        String signInfo = StringDecoder.decode("");
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                pkgName = appContext.getPackageName();
                // GET_SIGNATURES is what fills pkgInfo.signatures, which signatureHash needs;
                // without it the signature part falls back to its default.
                PackageInfo pkgInfo = appContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                String version = pkgInfo.versionName;
                String sigDigest = signatureHash(pkgInfo);
                signInfo = version + StringDecoder.decode("") + sigDigest;
            } catch (Throwable ignored) {
            }
        }
        return String.format(StringDecoder.decode(""), sanitize(pkgName), sanitize(signInfo));
    }

    @SuppressLint("SimpleDateFormat")
    private static String buildSessionId() {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; it uses
        // the default locale, which the lint suppression above covers.
        String ts = new SimpleDateFormat(StringDecoder.decode("")).format(new Date());
        // A random UUID joined with the timestamp, so two reports made in the same instant still
        // get different ids.
        return String.format(StringDecoder.decode(""), generateRandomId(), ts);
    }

    // 解析键值对参数；JSON 参数中的值只在尚未取得时补充
    private static String parseParams(String query) {
        // Null is treated as empty; splitting an empty string yields one empty element, which
        // fails the two-part check, so all three tokens stay null.
        if (query == null) {
            query = "";
        }
        String tokenFromParams = null;
        String tokenFromJson = null;
        String tokenFromJson2 = null;
        String[] params = query.split(StringDecoder.decode(""));
        if (params != null) {
            for (String param : params) {
                String[] kv = param.split(StringDecoder.decode(""));
                // Only exact key/value pairs count: a value containing the pair separator splits
                // into more parts, and a key with an empty value splits into one part because
                // split drops trailing empty strings, so both are skipped.
                if (kv != null && kv.length == 2) {
                    if (kv[0].equalsIgnoreCase(paramKeyId)) {
                        // For the three direct keys a later occurrence overwrites an earlier one.
                        tokenFromParams = kv[1].replace(StringDecoder.decode(""), "");
                    } else if (kv[0].equalsIgnoreCase(jsonKeyValue)) {
                        tokenFromJson = kv[1].replace(StringDecoder.decode(""), "");
                    } else if (kv[0].equalsIgnoreCase(paramKeyAlt)) {
                        tokenFromJson2 = kv[1].replace(StringDecoder.decode(""), "");
                    } else if (kv[0].equalsIgnoreCase(jsonParamKey)) {
                        // The value is URL-decoded and parsed as JSON; a parse failure or a
                        // missing field makes getString throw, which is caught and leaves
                        // tokenFromJson unchanged.
                        try {
                            SessionTracker instance = SessionTracker.getInstance();
                            String param2 = kv[1];
                            String decoded = PackageChecker.safeUrlDecode(instance, param2);
                            JSONObject json = new JSONObject(decoded);
                            // Order matters: the JSON value is used only if no direct jsonKeyValue
                            // came earlier, while a direct jsonKeyValue after this parameter still
                            // overwrites it.
                            if (TextUtils.isEmpty(tokenFromJson)) {
                                tokenFromJson = json.getString(jsonKeyValue);
                            }
                        } catch (Throwable ignored) {
                        }
                    } else {
                        if (kv[0].equalsIgnoreCase(textParamKey)) {
                            try {
                                // Fills tokenFromParams only when still empty, so a paramKeyId
                                // before it wins, and one after it overwrites this value.
                                if (TextUtils.isEmpty(tokenFromParams)) {
                                    tokenFromParams = kv[1];
                                }
                            } catch (Throwable ignored2) {
                            }
                        }
                    }
                }
            }
        }
        String finalParams = tokenFromJson2;
        String finalJson = tokenFromJson;
        String finalParam = tokenFromParams;
        // The output order is the alternate token, then the JSON token, then the id token;
        // sanitize turns any null token into an empty string.
        return String.format(StringDecoder.decode(""), sanitize(finalParams), sanitize(finalJson), sanitize(finalParam));
    }

    private boolean isLogEmpty() {
        return TextUtils.isEmpty(logBuffer);
    }

    /**
     * On any failure while generating the UUID a fixed decoded fallback is returned, so the
     * session id always has this part.
     */
    private static String generateRandomId() {
        try {
            return UUID.randomUUID().toString();
        } catch (Throwable ignored) {
            return StringDecoder.decode("");
        }
    }

    /**
     * Nothing here is caught, so an exception from these lookups propagates out of the
     * constructor.
     */
    private static String buildPlatformInfo() {
        String sessionInfo = sanitize(SessionManager.getInstance(UtdidManager.getInstance().getContext()).getId());
        String utdid = sanitize(UtdidManager.getInstance().getUtdid());
        return String.format(StringDecoder.decode(""), sessionInfo, utdid);
    }

    /**
     * Used in buildReport so an empty log buffer appears in the report as a fixed placeholder
     * instead of nothing.
     */
    private static String nonEmptyOrDefault(String value) {
        return TextUtils.isEmpty(value) ? StringDecoder.decode("") : value;
    }

    // 依次执行字符替换，空值返回空串
    private static String sanitize(String value) {
        // Null and empty both give an empty string; the seven replacements run in sequence on the
        // result of the previous one, so a later replacement also sees text inserted by an earlier
        // one.
        return TextUtils.isEmpty(value) ? "" : value
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""))
                .replace(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * Unlike appendEntry this sanitizes every field and replaces an empty tag with a default;
     * logDebug and logInfo always pass an empty tag, so entries from them always carry that
     * default.
     */
    private synchronized void appendRawEntry(String tag, String event, String message) {
        TraceLogger.logEvent(StringDecoder.decode(""), String.format(StringDecoder.decode(""), tag, event, message));
        String prefix = "";
        if (!TextUtils.isEmpty(rawLog)) {
            prefix = StringDecoder.decode("");
        }
        String suffix = String.format(StringDecoder.decode(""), TextUtils.isEmpty(tag) ? StringDecoder.decode("") : sanitize(tag), sanitize(event), sanitize(message), sanitize(currentDate()));
        rawLog = rawLog + prefix + suffix;
    }

    private static String currentDate() {
        // A new formatter per call with the default locale, for the same thread-safety reason as
        // in buildSessionId.
        return new SimpleDateFormat(StringDecoder.decode(""), Locale.getDefault()).format(new Date());
    }

    // 签名数量后接每个签名摘要的前 8 位
    private static String signatureHash(PackageInfo pkgInfo) {
        // A null PackageInfo or a null or empty signature array yields a fixed default instead of
        // a count.
        if (pkgInfo != null && pkgInfo.signatures != null && pkgInfo.signatures.length != 0) {
            try {
                StringBuilder sb = new StringBuilder();
                // With two signatures the result is 2, then separator and digest for the first,
                // then separator and digest for the second.
                sb.append(pkgInfo.signatures.length);
                for (Signature sig : pkgInfo.signatures) {
                    String digest = StringDecoder.decode("");
                    try {
                        byte[] certBytes = sig.toByteArray();
                        // If the certificate gives an empty modulus the digest stays a default; if
                        // hashing fails or the hex string is shorter than eight characters,
                        // substring throws, and the catch keeps the default so one bad signature
                        // does not lose the others.
                        String modulus = PackageChecker.getCertificateModulus(null, certBytes);
                        digest = TextUtils.isEmpty(modulus) ? StringDecoder.decode("")
                                : PackageChecker.digestToHex(modulus).substring(0, 8);
                    } catch (Throwable ignored) {
                    }
                    sb.append(StringDecoder.decode(""));
                    sb.append(digest);
                }
                return sb.toString();
            } catch (Throwable ignored) {
                return StringDecoder.decode("");
            }
        }
        return StringDecoder.decode("");
    }

    private static String buildDeviceSummary(Context context) {
        // Nine values fill the format: six device values, each sanitized, plus three fixed decoded
        // constants; no exception is caught here.
        return String.format(StringDecoder.decode(""),
                sanitize(DeviceInfo.getLocale(context)),
                StringDecoder.decode(""),
                sanitize(Build.VERSION.RELEASE),
                sanitize(Build.MODEL),
                StringDecoder.decode(""),
                sanitize(DeviceInfo.getInstance(context).getBrand()),
                sanitize(DeviceInfo.getNetworkType(context).getNetworkName()),
                StringDecoder.decode(""),
                sanitize(DeviceInfo.getInstance(context).getModel()));
    }

    // 最多记录 6 行堆栈
    private static String stackTraceToString(Throwable thrown) {
        if (thrown == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            // getMessage may return null, which StringBuffer appends as the text null.
            sb.append(thrown.getClass().getName());
            sb.append(StringDecoder.decode(""));
            sb.append(thrown.getMessage());
            sb.append(StringDecoder.decode(""));
            StackTraceElement[] elements = thrown.getStackTrace();
            int count = 0;
            if (elements != null) {
                for (StackTraceElement element : elements) {
                    sb.append(element.toString());
                    sb.append(StringDecoder.decode(""));
                    count++;
                    // count is raised before the test, so with ten frames the loop appends frames
                    // one to six and breaks when count reaches 6.
                    if (count > 5)
                        break;
                }
            }
        } catch (Throwable ignored) {
        }
        return sb.toString();
    }

    private static String buildUptimeInfo(long uptime) {
        // name and label are fixed decoded constants; sanitize runs on them anyway, so the same
        // replacements apply as to every other field.
        String name = StringDecoder.decode("");
        String label = StringDecoder.decode("");
        name = sanitize(name);
        label = sanitize(label);
        // The number is appended as decimal text after a fixed prefix; when the constructor skips
        // the lookup this is 0.
        String value = StringDecoder.decode("") + uptime;
        return String.format(StringDecoder.decode(""), name, label, value);
    }

    public void logError(String tag, String event, Throwable throwable, String errorLabel) {
        String stackTrace = stackTraceToString(throwable);
        // The label and the formatted stack trace go into the message slot of logBuffer, and event
        // becomes the level.
        appendEntry(tag, event, errorLabel + StringDecoder.decode("") + stackTrace);
    }

    public void logInfo(String tag, String message, String event) {
        // tag is sent as the event and message is joined with event, so rawLog gets the default
        // tag for this entry.
        appendRawEntry("", tag, message + StringDecoder.decode("") + event);
    }

    public String buildReport(String content) {
        // Content is reparsed on each call; the buffers are not cleared, so a later report repeats
        // every earlier entry.
        parsedParams = parseParams(content);
        return String.format(StringDecoder.decode(""), sessionId, parsedParams, appInfo, uptimeInfo,
                platformInfo, deviceInfo, extraInfo, nonEmptyOrDefault(rawLog), nonEmptyOrDefault(logBuffer),
                tagInfo);
    }

    public void logDebug(String tag, String message) {
        // Goes to rawLog with an empty tag, so the default tag is used.
        appendRawEntry("", tag, message);
    }

    public void logException(String tag, String level, Throwable throwable) {
        String stackTrace = stackTraceToString(throwable);
        // The stack trace is the whole message; a null throwable gives an empty string, which
        // appendEntry replaces with its default.
        appendEntry(tag, level, stackTrace);
    }

    public void logMessage(String tag, String level, String body) {
        // Passed on unchanged, so appendEntry decides the empty-body default and the sanitizing.
        appendEntry(tag, level, body);
    }

    public DeviceReport(Context context, boolean skipUptime) {
        if (context != null) {
            // The application context replaces the given one, so the instance does not keep a
            // narrower context such as an Activity.
            context = context.getApplicationContext();
        }
        this.sessionId = buildSessionId();
        this.appInfo = buildAppInfo(context);
        // With skipUptime the lookup is never called and 0 is stored instead.
        long uptimeMs = skipUptime ? 0L : EventLogger.SequenceCounter.next2(context);
        this.uptimeInfo = buildUptimeInfo(uptimeMs);
        this.platformInfo = buildPlatformInfo();
        this.deviceInfo = buildDeviceSummary(context);
        this.extraInfo = StringDecoder.decode("");
        this.tagInfo = StringDecoder.decode("");
    }
}
