/*
 * Measures each event's size with JsonUtils and fills batches from the array's end toward its
 * start, stopping at the total cap.
 */
package cn.jiguang.common.app.helper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.jiguang.util2.JsonUtils;

/**
 * Splits events into batches of at most 40 KB each (as ReportSender batches its cache),
 * newest first; nothing past 200 KB in all.
 */
public class JsonArraySplitter {

    private static final int BATCH_LIMIT = 40960;
    private static final int TOTAL_LIMIT = 204800;

    public static ArrayList<JSONArray> split(JSONArray events) {
        ArrayList<JSONArray> result = new ArrayList<>();
        if (events == null || events.length() == 0) {
            return result;
        }
        int total = 0;
        int batchSize = 0;
        JSONArray batch = new JSONArray();
        // The loop runs from the last element to the first, so later entries fill the earlier
        // batches.
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject item = events.optJSONObject(i);
            int size = item == null ? 0 : JsonUtils.getByteLength(item);
            // Null entries and entries measuring zero bytes are skipped and count toward neither
            // limit.
            if (size == 0) {
                continue;
            }
            if (total + size > TOTAL_LIMIT) {
                // The loop stops at the first event that would pass the total, so even smaller
                // events before it are dropped.
                break;
            }
            // The batch.length() check means an event over 40 KB still goes, alone, into its own
            // batch. For example, sizes 30K, 15K and 10K give [30K] and then [15K, 10K].
            if (batchSize + size > BATCH_LIMIT && batch.length() > 0) {
                result.add(batch);
                batch = new JSONArray();
                batchSize = 0;
            }
            batch.put(item);
            batchSize += size;
            total += size;
        }
        if (batch.length() > 0) {
            result.add(batch);
        }
        return result;
    }
}
