/*
 * Counts successes, failures and keyed events for one report type within one process. The
 * constructor fixes the identity fields (type code and name, type, subType, the cached code read
 * by init, and the process name), and equals compares exactly those. Because of that, merge adds
 * another object's counters only when both identities match. toJson and fromJson write and read
 * the same set of keys, so a stored stat can be rebuilt and then merged with a live one.
 */
package cn.jiguang.report3;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.cache.CacheManager;
import cn.jiguang.codec.ProcessUtils;

import stringguard.runtime.decoder.StringDecoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportStat {
    private int type;
    private int subType;
    private int parsedCode;
    private int successCount;
    private int failCount;
    private int totalCount;
    /**
     * Filled from ProcessUtils.getProcessName in the constructor, or from JSON in fromJson.
     */
    private String packageName;//包名，记录统计数据时所属的进程名称
    private int typeCode;
    private String typeName;
    /**
     * Maps each recorded key to the number of times it was seen; the no-argument constructor
     * leaves it null until fromJson creates it.
     */
    private Map<String, Integer> countMap;
    private Context context;

    public ReportStat() {
    }

    public ReportStat(Context context, ReportType reportType, int type, int subType) {
        if (reportType != null) {
            this.typeCode = reportType.code;
            this.typeName = reportType.label;
        }
        this.context = context;
        init(type, subType);
        countMap = new HashMap<>();
        packageName = ProcessUtils.getProcessName(context);
    }

    public int getTypeCode() {
        return this.typeCode;
    }

    public void init(int type, int subType) {
        this.type = type;
        this.subType = subType;
        // Reads slot 4 of the cached bundle for this type; parsedCode is left unchanged when that
        // value is empty or not an integer.
        String code = CacheManager.getBundleString(type, 4);
        if (!TextUtils.isEmpty(code)) {
            try {
                parsedCode = Integer.parseInt(code);
            } catch (Throwable unused) {
            }
        }
    }


    public void merge(ReportStat reportStat) {
        // A different identity leaves this object untouched, so counters from unrelated stats are
        // never mixed.
        if (this.equals(reportStat)) {
            successCount = successCount + reportStat.successCount;
            failCount = failCount + reportStat.failCount;
            totalCount = totalCount + reportStat.totalCount;
            // Key counts are summed: for example {a:1} merged with {a:2, b:1} becomes {a:3, b:1},
            // while success counts of 2 and 3 become 5.
            for (String key : reportStat.countMap.keySet()) {
                if (countMap.containsKey(key)) {
                    Integer value = countMap.get(key);
                    Integer countValue = reportStat.countMap.get(key);
                    if (value != null && countValue != null) {
                        countMap.put(key, value + countValue);
                    }
                } else {
                    Integer countValue = reportStat.countMap.get(key);
                    if (countValue != null) {
                        countMap.put(key, countValue);
                    }
                }
            }
        }
    }

    public void recordKey(String key) {
        // totalCount rises on every call, so it equals the sum of all key counts added through
        // this method.
        totalCount++;
        Integer value = countMap.get(key);
        if (value == null) {
            countMap.put(key, 1);
        } else {
            countMap.put(key, ++value);
        }
    }

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        typeCode = json.optInt(StringDecoder.decode(""));
        typeName = json.optString(StringDecoder.decode(""));
        subType = json.optInt(StringDecoder.decode(""));
        type = json.optInt(StringDecoder.decode(""));
        parsedCode = json.optInt(StringDecoder.decode(""));
        successCount = json.optInt(StringDecoder.decode(""));
        failCount = json.optInt(StringDecoder.decode(""));
        totalCount = json.optInt(StringDecoder.decode(""));
        packageName = json.optString(StringDecoder.decode(""));
        JSONArray jsonArray = json.optJSONArray(StringDecoder.decode(""));
        // The map is replaced rather than added to, so any counts already held are lost on reload.
        countMap = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.optJSONObject(i);
            if (jo != null) {
                String key = jo.optString(StringDecoder.decode(""));
                int value = jo.optInt(StringDecoder.decode(""));
                countMap.put(key, value);
            }
        }
    }

    /**
     * 判断是否是其它进程的统计数据
     *
     * @return 如果包名不一样，表示是其它进程的统计数据
     */
    public boolean isFromOtherPackage() {
        if (!TextUtils.isEmpty(packageName)) {
            if (context != null) {
                // Returns false when the stored name is empty or no context is present, for
                // example after the no-argument constructor.
                return !packageName.equals(context.getPackageName());
            }
        }
        return false;
    }

    public void addSuccess() {
        this.successCount++;
    }

    public void addFailure() {
        this.failCount++;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // These keys must match those read in fromJson, or the round trip loses data.
            json.put(StringDecoder.decode(""), typeName);
            json.put(StringDecoder.decode(""), typeCode);
            json.put(StringDecoder.decode(""), subType);
            json.put(StringDecoder.decode(""), type);
            json.put(StringDecoder.decode(""), parsedCode);
            json.put(StringDecoder.decode(""), successCount);
            json.put(StringDecoder.decode(""), failCount);
            json.put(StringDecoder.decode(""), totalCount);
            json.put(StringDecoder.decode(""), packageName);
            Set<String> keys = countMap.keySet();
            JSONArray valueMap = new JSONArray();
            for (String key : keys) {
                JSONObject jo = new JSONObject();
                jo.put(StringDecoder.decode(""), key);
                jo.put(StringDecoder.decode(""), countMap.get(key));
                valueMap.put(jo);
            }
            json.put(StringDecoder.decode(""), valueMap);
        } catch (Throwable e) {
        }
        return json.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReportStat that = (ReportStat) o;

        // The three counters and countMap are left out, so two stats for the same type and process
        // compare equal whatever they have counted.
        if (getTypeCode() != that.getTypeCode()) return false;
        if (subType != that.subType) return false;
        if (type != that.type) return false;
        if (parsedCode != that.parsedCode) return false;
        if (typeName != null ? !typeName.equals(that.typeName) : that.typeName != null)
            return false;

        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    public String getPackageName() {
        return packageName;
    }

}
