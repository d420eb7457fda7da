package cn.jiguang.api;

public interface ReportCallBack {
    void onFinish(int code);
}
