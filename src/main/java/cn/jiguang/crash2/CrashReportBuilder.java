/*
 * Builds org.json objects for crash reports. buildReportJson drives the main path.
 * buildExceptionArray turns the ExceptionInfo list from ExceptionCollector into objects with
 * top-frame fields and nested stack frames. buildBlockedThreads adds entries for a
 * CrashException's thread, and app, SDK, device, OS and network fields follow. Optional getter
 * values are written only when non-null, and empty objects are dropped. Most builders log a
 * JSONException and return null. buildReportJson also stores a new DeviceInfo in lastDeviceInfo,
 * which buildHeaderJson reads, so headers carry device data only after a report has been built.
 */
package cn.jiguang.crash2;

import android.content.Context;

import cn.jiguang.device.DeviceIdProvider;
import cn.jiguang.env.EnvInfo;
import cn.jiguang.identity2.CrashEvent;
import cn.jiguang.identity2.DeviceInfo;
import cn.jiguang.identity2.ErrorSource;
import cn.jiguang.identity2.ExceptionInfo;
import cn.jiguang.identity2.StackFrame;
import cn.jiguang.identity2.StackTrace;
import cn.jiguang.identity2.ThreadEntry;
import cn.jiguang.internal.ActionManager;
import cn.jiguang.log3.Logger2;
import cn.jiguang.startup.SdkBootstrap;
import cn.jiguang.util2.DateUtils;

import encoded.strings.decoder.StringDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportBuilder  {


    /**
     * Null until buildReportJson has built exception data at least once. After that it is replaced
     * on each such build.
     */
    public static DeviceInfo lastDeviceInfo;

    /**
     * Returns null for input that is not a CrashException, when the collector returns nothing, or
     * when every entry is null or yields no keys. Only the CrashException's own thread id is
     * requested. Only JSONException is caught, so other exceptions from the collectors reach the
     * caller.
     */
    private static JSONArray buildBlockedThreads(Throwable e) {
        try {
            if (!(e instanceof CrashException)) return null;
            CrashException ce = (CrashException) e;
            StackTraceFactory analyzer = new StackTraceFactory();
            ThreadCollector threadCollector = new ThreadCollector(analyzer);
            List<Long> targets = new ArrayList<>();
            targets.add(ce.getThread().getId());
            List<ThreadEntry> threadsListInfo = threadCollector.collect(targets);
            if (threadsListInfo != null && threadsListInfo.size() > 0) {
                JSONArray result = new JSONArray();
                for (int i = 0, count = threadsListInfo.size(); i < count; i++) {
                    JSONObject json = new JSONObject();
                    ThreadEntry info = threadsListInfo.get(i);
                    if (info == null) continue;
                    if (info.getId() != null) json.put(StringDecoder.decode(""), info.getId());
                    if (info.getState() != null) json.put(StringDecoder.decode(""), info.getState());
                    if (info.getName() != null) json.put(StringDecoder.decode(""), info.getName());
                    if (info.isCrashed() != null) json.put(StringDecoder.decode(""), info.isCrashed());
                    if (info.getPriority() != null) json.put(StringDecoder.decode(""), info.getPriority());
                    if (info.isDaemon() != null) json.put(StringDecoder.decode(""), info.isDaemon());
                    // Adds a nested object for the thread's ErrorSource. putThreadInfo puts that
                    // object even when it is empty, so this alone makes the entry non-empty.
                    if (info.getSource() != null) putThreadInfo(json, info.getSource());
                    if (info.isCurrent() != null) json.put(StringDecoder.decode(""), info.isCurrent());
                    // An entry whose getters all return null produces an empty object, which is
                    // left out.
                    if (json.length() > 0) {
                        result.put(json);
                    }
                }

                if (result.length() > 0) {
                    return result;
                }
            }
        } catch (JSONException e2) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e2);
        }
        return null;
    }


    /**
     * Unlike the other builders, this catches any Throwable. A null event or a failure in
     * DeviceIdProvider therefore returns null instead of throwing.
     */
    public static JSONObject buildEventJson(Context context, CrashEvent event) {
        try {
            JSONObject json = new JSONObject();
            if (event.getEventId() != null) json.put(StringDecoder.decode(""), event.getEventId().toString());
            json.put(StringDecoder.decode(""), DeviceIdProvider.getDeviceId(context));
            if (event.getMessage() != null) json.put(StringDecoder.decode(""), event.getMessage());
            Date date = event.getTimestamp();
            if (date != null) json.put(StringDecoder.decode(""), DateUtils.formatDate(date));
            CrashEvent.Level eventType = event.getLevel();
            if (eventType != null)
                json.put(StringDecoder.decode(""), eventType.name().toLowerCase(Locale.ROOT));
            if (event.getLogger() != null) json.put(StringDecoder.decode(""), event.getLogger());
            // Writes the count only when it is positive. Zero and negative counts are left out.
            if (event.getCount() > 0) json.put(StringDecoder.decode(""), event.getCount());
            if (event.getRelease() != null) json.put(StringDecoder.decode(""), event.getRelease());
            if (event.getReceivedAt() != null) json.put(StringDecoder.decode(""), DateUtils.formatDate(event.getReceivedAt()));
            return json;
        } catch (Throwable e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
            return null;
        }
    }


    /**
     * Returns null when buildExceptionArray yields nothing, so every other field here depends on
     * at least one exception object existing.
     */
    public static JSONObject buildReportJson(Context context, Throwable e) {
        try {
            JSONObject json = new JSONObject();
            JSONArray exceptionArray = buildExceptionArray(context, e);

            if (exceptionArray != null && exceptionArray.length() > 0) {
                JSONObject exceptionObj = new JSONObject();
                exceptionObj.put(StringDecoder.decode(""), exceptionArray);
                json.put(StringDecoder.decode(""), exceptionObj);

                if (e instanceof CrashException) {
                    CrashException je = (CrashException) e;
                    ErrorSource threadInfo = je.getSource();
                    if (threadInfo != null) {
                        // The source type is compared ignoring case, and a match adds one extra
                        // fixed key-value pair. AnrMonitor sets its source type through the same
                        // decoder.
                        if (threadInfo.getType().equalsIgnoreCase(StringDecoder.decode(""))) {
                            json.put(StringDecoder.decode(""), StringDecoder.decode(""));
                        }
                    }
                }
                // Added only for CrashException input, and only when at least one thread entry was
                // built.
                JSONArray threadsBlocked = buildBlockedThreads(e);
                if (threadsBlocked != null && threadsBlocked.length() > 0) {
                    JSONObject threadsObj = new JSONObject();
                    threadsObj.put(StringDecoder.decode(""), threadsBlocked);
                    json.put(StringDecoder.decode(""), threadsObj);
                }
                // Records when this JSON was built, not when the error happened.
                json.put(StringDecoder.decode(""), DateUtils.formatDate(DateUtils.getNow()));

                JSONObject appJson = new JSONObject();
                appJson.put(StringDecoder.decode(""),
                        EnvInfo.getAppName(context));
                appJson.put(StringDecoder.decode(""), EnvInfo.getAppVersion(context));
                appJson.put(StringDecoder.decode(""),
                        EnvInfo.getPackageName(context));
                json.put(StringDecoder.decode(""), appJson);

                json.put(StringDecoder.decode(""),
                        Integer.toString(SdkBootstrap.sdkBuildNumber));
                json.put(StringDecoder.decode(""), StringDecoder.decode(""));
                json.put(StringDecoder.decode(""), StringDecoder.decode(""));
                // Its toString() output is written here and again by later buildHeaderJson(true)
                // calls.
                lastDeviceInfo = new DeviceInfo();
                json.put(StringDecoder.decode(""), lastDeviceInfo.toString());
                json.put(StringDecoder.decode(""), EnvInfo.getOsInfo());
                json.put(StringDecoder.decode(""), EnvInfo.getNetworkType(context));

                return json;
            }
        } catch (JSONException e2) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e2);
        }
        return null;
    }


    /**
     * Wraps msg together with one fixed key-value pair. With Android's JSONObject, putting a null
     * msg removes the key, so that key is absent.
     */
    public static JSONObject buildMessageJson(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put(StringDecoder.decode(""), StringDecoder.decode(""));
            json.put(StringDecoder.decode(""), msg);
            return json;
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
            return null;
        }
    }


    /**
     * Device info is included only when addEnv is true and buildReportJson has completed at least
     * once before.
     */
    public static JSONObject buildHeaderJson(boolean addEnv) {
        try {
            JSONObject json = new JSONObject();
            if (addEnv && lastDeviceInfo != null) {
                json.put(StringDecoder.decode(""), lastDeviceInfo.toString());
            }
            JSONObject sdkInfo = new JSONObject();
            ActionManager.getInstance().wrapSdkVersionInfo(sdkInfo);
            // Put after wrapSdkVersionInfo, so if that call wrote the same key, this version name
            // replaces it.
            sdkInfo.put(StringDecoder.decode(""), SdkBootstrap.sdkVersionName);
            json.put(StringDecoder.decode(""), sdkInfo);
            return json;
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
            return null;
        }
    }

    /**
     * Writes type and detail into a nested object. The nested object is put even when both are
     * null, which leaves an empty object under that key.
     */
    private static void putThreadInfo(JSONObject json, ErrorSource info) {
        if (info == null) return;
        try {
            JSONObject infoObj = new JSONObject();
            if (info.getType() != null) infoObj.put(StringDecoder.decode(""), info.getType());
            if (info.getDetail() != null) infoObj.put(StringDecoder.decode(""), info.getDetail());
            json.put(StringDecoder.decode(""), infoObj);
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    /**
     * Writes frame fields flat into the given object, not into a nested one. A JSONException stops
     * at the failing field and keeps the fields already written.
     */
    private static void putDetailInfo(JSONObject json, StackFrame info) {
        if (info == null) return;
        try {
            if (info.getModule() != null) json.put(StringDecoder.decode(""), info.getModule());
            if (info.getFileName() != null) json.put(StringDecoder.decode(""), info.getFileName());
            if (info.getMethodName() != null) json.put(StringDecoder.decode(""), info.getMethodName());
            if (info.getPackageName() != null) json.put(StringDecoder.decode(""), info.getPackageName());
            if (info.getLineNumber() != null) json.put(StringDecoder.decode(""), info.getLineNumber());
            if (info.getClassName() != null) json.put(StringDecoder.decode(""), info.getClassName());
            if (info.isInApp() != null) json.put(StringDecoder.decode(""), info.isInApp());
            if (info.getAbsolutePath() != null) json.put(StringDecoder.decode(""), info.getAbsolutePath());
            if (info.getColumnNumber() != null) json.put(StringDecoder.decode(""), info.getColumnNumber());
            if (info.getContextLine() != null) json.put(StringDecoder.decode(""), info.getContextLine());
            if (info.isNative() != null) json.put(StringDecoder.decode(""), info.isNative());
            if (info.getPlatform() != null) json.put(StringDecoder.decode(""), info.getPlatform());
            if (info.getImageAddress() != null) json.put(StringDecoder.decode(""), info.getImageAddress());
            if (info.getSymbolAddress() != null) json.put(StringDecoder.decode(""), info.getSymbolAddress());
            if (info.getInstructionAddress() != null) json.put(StringDecoder.decode(""), info.getInstructionAddress());
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    /**
     * The summary and the frame array are written only when the frame list is non-empty. Frames
     * that are null or that produce no keys are skipped. The nested object is attached only if it
     * gained at least one key.
     */
    private static void putSubEvents(JSONObject json, StackTrace eventInfo) {
        if (eventInfo == null) return;
        try {
            JSONObject infoObj = new JSONObject();
            if (eventInfo.getFrames() != null && eventInfo.getFrames().size() > 0) {
                if (eventInfo.getSummary() != null) infoObj.put(StringDecoder.decode(""), eventInfo.getSummary());
                JSONArray eventsObj = new JSONArray();
                for (int i = 0, count = eventInfo.getFrames().size(); i < count; i++) {
                    JSONObject itemObj = new JSONObject();
                    StackFrame detail = eventInfo.getFrames().get(i);
                    if (detail != null) {
                        putDetailInfo(itemObj, detail);
                        if (itemObj.length() > 0) {
                            eventsObj.put(itemObj);
                        }
                    }
                }
                if (eventsObj.length() > 0) {
                    infoObj.put(StringDecoder.decode(""), eventsObj);
                }
            }
            if (infoObj.length() > 0) {
                json.put(StringDecoder.decode(""), infoObj);
            }
        } catch (JSONException e) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    /**
     * Each ExceptionInfo becomes one object. It holds the top frame's fields flat, then type,
     * thread id, value and module, plus a nested stack trace. Null infos and objects with no keys
     * are dropped. Null is returned when none remain or the collector returned nothing.
     */
    private static JSONArray buildExceptionArray(Context context, Throwable e) {
        try {
            StackTraceFactory ta = new StackTraceFactory();
            ExceptionCollector analyzer = new ExceptionCollector(ta);
            List<ExceptionInfo> infos = analyzer.collect(e);
            if (infos != null && infos.size() > 0) {
                JSONArray exceptionArray = new JSONArray();
                for (int i = 0, count = infos.size(); i < count; i++) {
                    JSONObject exObj = new JSONObject();
                    ExceptionInfo info = infos.get(i);
                    if (info == null) continue;
                    putDetailInfo(exObj, info.getTopFrame());
                    if (info.getType() != null)
                        exObj.put(StringDecoder.decode(""), info.getType());
                    if (info.getThreadId() != null)
                        exObj.put(StringDecoder.decode(""), info.getThreadId());
                    if (info.getValue() != null) exObj.put(StringDecoder.decode(""), info.getValue());
                    if (info.getModule() != null) exObj.put(StringDecoder.decode(""), info.getModule());
                    if (info.getStackTrace() != null) putSubEvents(exObj, info.getStackTrace());
                    if (exObj.length() > 0) {
                        exceptionArray.put(exObj);
                    }
                }

                if (exceptionArray.length() > 0) return exceptionArray;
            }
        } catch (JSONException e2) {
            Logger2.debug(StringDecoder.decode(""), StringDecoder.decode(""), e2);
        }
        return null;
    }


}
