/*
 * Background task that reads the crash records CrashHandler stored and wraps them with the network
 * type, common report fields and any JSON object from JCoreActionBridge. It sends the result
 * through ReportSender, with itself as the callback. When the send finishes with code 0 it deletes
 * the stored records; any other code leaves them in place for the next report.
 */
package cn.jiguang.crash;

import android.content.Context;

import cn.jiguang.api.ReportCallBack;
import cn.jiguang.tasks.TaskCallback;
import cn.jiguang.c.JCoreActionBridge;
import cn.jiguang.internal.JConstants;
import cn.jiguang.log3.Logger2;
import cn.jiguang.remote2.ReportSender;
import cn.jiguang.report4.ReportHelper;
import cn.jiguang.util2.DeviceInfo;

import guzzle.guzzle.strings.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 崩溃上报任务类，负责将崩溃信息发送到服务器
 * <p>
 * 该类继承TaskCallback并实现ReportCallBack接口，用于在后台异步上报崩溃信息。
 * 任务执行时会收集本地保存的崩溃日志并将其上报。
 * </p>
 */
public class CrashReportTask extends TaskCallback implements ReportCallBack {
    /**
     * 构造函数，初始化崩溃上报任务
     * <p>
     * 设置任务标识，便于在系统中识别和管理崩溃上报任务。
     * </p>
     */
    public CrashReportTask() {
        // Sets the name field inherited from TaskCallback before the task is submitted.
        name = StringDecoder.decode("");
    }

    /**
     * 构建崩溃上报的JSON数据
     * <p>
     * 该方法负责收集系统信息并构建完整的崩溃报告JSON对象，包括：
     * 1. 从本地存储加载的崩溃记录
     * 2. 网络类型信息
     * 3. 系统公共信息
     * 4. 应用特定数据
     * </p>
     *
     * @param context 应用程序上下文
     * @return 包含崩溃信息的JSON对象，如果无法获取崩溃记录则返回null
     */
    private JSONObject buildReport(Context context) {
        JSONArray savedErrors = CrashHandler.loadSavedErrors(context);
        // With no stored records, or none that parse, there is nothing to send, and execute skips
        // the send.
        if (savedErrors == null) {
            return null;
        }

        JSONObject result = new JSONObject();
        try {
            result.put(StringDecoder.decode(""), savedErrors);
            result.put(StringDecoder.decode(""), DeviceInfo.getNetworkType(context));

            ReportHelper.fillCommonInfo(context, result, StringDecoder.decode(""));

            Object data = JCoreActionBridge.getData(context);
            JSONObject datajo = null;
            if (data instanceof JSONObject) {
                datajo = ((JSONObject) data);
            }
            // The bridge data is attached only when it is a JSONObject with at least one entry.
            // Other types and empty objects are ignored.
            if (datajo != null) {
                if (datajo.length() > 0) {
                    result.put(StringDecoder.decode(""), datajo);
                }
            }
        } catch (Exception e) {
        }
        // A failure while filling fields still returns the partly built object, and execute sends
        // it as it is.
        return result;
    }

    /**
     * 执行崩溃上报任务
     * <p>
     * 该方法负责实际执行崩溃数据的收集和上报工作，包括：
     * 1. 获取应用程序上下文
     * 2. 构建上报数据
     * 3. 发送数据到服务器
     * </p>
     */
    @Override
    public void execute() {
        try {
            Context context = JConstants.getAppContext(null);
            if (null == context) {
                Logger2.warn(StringDecoder.decode(""),
                        StringDecoder.decode(""));
                return;
            }

            JSONObject json = buildReport(context);
            if (json != null) {
                ReportSender.sendObject(context, json, this);
            }
        } catch (Throwable e) {
            Logger2.error(StringDecoder.decode(""),
                    StringDecoder.decode("") + e);
        }
    }

    /**
     * 上报完成回调
     * <p>
     * 当崩溃数据上报完成时被调用，根据上报结果执行相应操作：
     * - 上报成功：清除本地保存的崩溃记录
     * - 上报失败：保留本地记录
     * </p>
     *
     * @param responseCode 上报结果码，0表示成功，其他值表示失败
     */
    @Override
    public void onFinish(int responseCode) {
        Logger2.warn(StringDecoder.decode(""),
                StringDecoder.decode("") + responseCode);

        // Records are deleted only on success, so after a failed send the file is kept for the
        // next CrashReportTask.
        if (0 == responseCode) {
            Context context = null;
            context = JConstants.getAppContext(null);
            CrashHandler.clearSavedErrors(context);
        }
    }

}
