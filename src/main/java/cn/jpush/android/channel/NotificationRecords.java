/*
 * Keeps two records in SharedPreferences so that notifications can be filtered. The first is a
 * JSON array of cancelled message ids, each with a timestamp, that expire 24 hours after their
 * last refresh. The second is a queue of up to 70 recently shown message ids, stored as one joined
 * string. The cancel list is re-read from storage on every call. The shown queue is loaded once,
 * on first use, into a static ConcurrentLinkedQueue, and the lock guards that load and every
 * write.
 */
package cn.jpush.android.channel;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;

import secured.strings.decoder.StringDecoder;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知记录：
 * 取消记录 - 保存一天，持久化到 SharedPreferences
 * 展示记录 - 最近展示过的 messageId，持久化到 SharedPreferences
 */
public class NotificationRecords {

    // ==================== 延迟加载缓存 ====================
    private static Queue<String> shownQueue;
    /** 保护 shownQueue 初始化及写入的锁 */
    private static final Object lock = new Object();

    // ==================== 取消记录 ====================

    /**
     * 从 SharedPreferences 加载取消记录 JSONArray。
     * 空值或解析失败时返回空的 JSONArray。
     */
    private static JSONArray loadCancelRecords(Context context) {
        // Never returns null, so callers can iterate without checks. A missing or malformed stored
        // value yields an empty array.
        JSONArray cancelRecordJa = null;
        String cancelRecordInfo = Sp.get(context, Key.NotiCancel());
        if (!TextUtils.isEmpty(cancelRecordInfo)) {
            try {
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + cancelRecordInfo);
                cancelRecordJa = new JSONArray(cancelRecordInfo);
            } catch (Throwable t) {
                Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
            }
        }
        if (cancelRecordJa == null) {
            cancelRecordJa = new JSONArray();
        }
        return cancelRecordJa;
    }

    /**
     * 保存已取消的通知到取消记录。
     *   1. 已有记录命中：更新时间
     *   2. 未命中的 id：生成新记录
     *   3. 过期（超过一天）的丢弃
     */
    public static void saveCancelled(Context context, List<String> deletedMsgIds) {
        try {
            JSONArray cancelRecordJa = loadCancelRecords(context);
            JSONArray temp = new JSONArray();
            long timeMillis = System.currentTimeMillis();
            for (int i = 0; i < cancelRecordJa.length(); i++) {
                JSONObject obj = cancelRecordJa.getJSONObject(i);
                String cancelMsgId = obj.getString(StringDecoder.decode(""));
                // 列表命中：更新 tm（不新增）
                if (deletedMsgIds != null && deletedMsgIds.remove(cancelMsgId)) {
                    obj.put(StringDecoder.decode(""), timeMillis);
                }
                // 过滤过期
                if (timeMillis < obj.getLong(StringDecoder.decode("")) + 86400000L) {
                    temp.put(obj);
                }
            }

            // 未命中部分：新增记录
            if (deletedMsgIds != null) {
                for (String id : deletedMsgIds) {
                    JSONObject objNew = new JSONObject();
                    objNew.put(StringDecoder.decode(""), timeMillis);
                    objNew.put(StringDecoder.decode(""), id);
                    temp.put(objNew);
                }
            }

            // An empty result stores null instead of "[]".
            String cancelInfo = temp.length() > 0 ? temp.toString() : null;
            Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + cancelInfo);
            Sp.set(context, Key.NotiCancel().set(cancelInfo));
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
        }
    }

    /**
     * 检查消息是否在已展示缓存中。
     */
    public static boolean isRecentlyShown(Context context, String msgId) {
        // The contains check runs without the lock. It relies on the concurrent queue for reads
        // that overlap recordShown.
        loadShownQueue(context);
        return shownQueue.contains(msgId);
    }

    /**
     * 从 SharedPreferences 加载展示缓存队列（仅首次加载）。
     */
    private static void loadShownQueue(Context context) {
        //判断对象非空
        if (shownQueue == null) {
            // Double-checked lazy load: only the first caller reads storage, and later calls reuse
            // the in-memory queue.
            synchronized (lock) {
                if (shownQueue == null) {
                    shownQueue = new ConcurrentLinkedQueue<>();
                    String shownInfo = Sp.get(context, Key.NotiShow());
                    if (!TextUtils.isEmpty(shownInfo)) {
                        // recordShown writes a separator after every id, so the split leaves an
                        // empty trailing piece, which is skipped.
                        String[] ids = shownInfo.split(StringDecoder.decode(""));
                        for (String id : ids) {
                            if (!TextUtils.isEmpty(id)) {
                                shownQueue.offer(id);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 记录已展示的 messageId：缓存到 SharedPreferences，最多 70 个。
     * 加锁保护队列满时的 poll+offer 及写入。
     */
    public static void recordShown(Context context, String messageId) {
        try {
            loadShownQueue(context);
            // The queue is loaded even for an empty id, but empty ids are never recorded.
            if (TextUtils.isEmpty(messageId)) {
                return;
            }
            synchronized (lock) {
                // FIFO cap of 70: adding the 71st id evicts the oldest. Ids are not checked for
                // duplicates, so the same id can be queued more than once.
                if (shownQueue.size() >= 70) {
                    shownQueue.poll();
                }
                shownQueue.offer(messageId);

                // The whole queue is written back on every record, under the same lock, so stored
                // order matches queue order.
                StringBuilder shownBuilder = new StringBuilder();
                for (String id : shownQueue) {
                    shownBuilder.append(id + StringDecoder.decode(""));
                }
                Sp.set(context, Key.NotiShow().set(shownBuilder.toString()));
            }
        } catch (Throwable t) {
            Logger.e(StringDecoder.decode(""), StringDecoder.decode("") + messageId);
        }
    }

    /**
     * 检查消息是否在未过期的取消记录中，并清理过期记录。
     * 命中第一个 id 时上报 1032，命中第二个 id 时上报 1033。
     *
     * @return true 命中取消记录，false 未命中
     */
    public static boolean removeMatchedCancel(Context context, String deletingMsgId, String deletingBatchNo) {
        try {
            JSONArray records = loadCancelRecords(context);
            if (records == null || records.length() == 0) {
                return false;
            }
            boolean hit = false;
            JSONArray remain = new JSONArray();
            long timeMillis = System.currentTimeMillis();
            // Expired records are dropped. Only unexpired records are matched, and only the first
            // match is reported.
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                // 过滤过期
                if (timeMillis < obj.getLong(StringDecoder.decode("")) + 86400000L) {
                    remain.put(obj);
                    if (!hit) {
                        String recordMsgId = obj.getString(StringDecoder.decode(""));
                        if (!TextUtils.isEmpty(deletingMsgId) && deletingMsgId.equals(recordMsgId)) {
                            // The message id is checked before the batch number. Both reports
                            // carry deletingMsgId, even for a batch-number hit.
                            ReportHelper.report(deletingMsgId, 1032, context);
                            hit = true;
                        } else if (!TextUtils.isEmpty(deletingBatchNo) && deletingBatchNo.equals(recordMsgId)) {
                            ReportHelper.report(deletingMsgId, 1033, context);
                            hit = true;
                        }
                    }
                }
            }

            // Storage is rewritten only when expired records were dropped. Matched records stay
            // stored, so later checks can hit them again.
            if (remain.length() != records.length()) {
                String cancelInfo = remain.length() > 0 ? remain.toString() : null;
                Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + cancelInfo);
                Sp.set(context, Key.NotiCancel().set(cancelInfo));
            }
            return hit;
        } catch (Throwable t) {
            Logger.w(StringDecoder.decode(""), StringDecoder.decode("") + t);
            return false;
        }
    }
}
