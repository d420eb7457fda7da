/*
 * Counts calls of known API entry points and reports the counts at most about once a day. record
 * maps a stat name to a counter key, then has ApiStatisticsStore add one to it on a background
 * executor. reportIfDue runs a CountTask with an empty key, which reads all counters, stores the
 * report time, sends them with ReportHelper and clears them only when sending succeeded. The
 * shared context and store are set lazily by init, which record calls first.
 */
package cn.jpush.android.z;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.util.ExceptionReportingTask;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;

import shell.text.codec.StringDecoder;

import java.util.Map;

public class ApiStatistics {

    private ApiStatistics() {
    }

    private Context context;

    public static final ApiStatistics getInstance() {
        return Holder.getInstance();
    }

    /**
     * INSTANCE is created when Holder is first loaded, which the JVM does once and thread-safely,
     * so getInstance needs no lock.
     */
    public static class Holder {
        private static final ApiStatistics INSTANCE = new ApiStatistics();

        public static ApiStatistics getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Created once with the application context by init, and used by every CountTask through
     * getStore.
     */
    private ApiStatisticsStore store;

    /**
     * Static accessors that let the inner CountTask read the outer instance's fields.
     */
    public static ApiStatisticsStore getStore(ApiStatistics instance) {
        return instance.store;
    }

    public static Context getContext(ApiStatistics instance) {
        return instance.context;
    }

    public void init(Context context) {
        // Only the first call, or a call made while either field is still null, sets them; later
        // contexts are ignored. The application context is kept so no activity is held.
        if (this.context == null || store == null) {
            this.context = context.getApplicationContext();
            this.store = new ApiStatisticsStore(this.context);
        }
    }

    /**
     * stat must be non-null, since its hashCode is taken.
     */
    public void record(final Context context, final String stat) {
        init(context);
        String key = "";

        // the hash picks the candidate name, equals confirms it
        switch (stat.hashCode()) {
            case -1589456679:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -1346339041:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -1258365551:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -834809288:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -653414577:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -370069005:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -98347653:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case -63913041:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case 283445295:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case 784590234:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case 1554655777:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            case 1833972392:
                if (stat.equals(StringDecoder.decode(""))) {
                    key = StringDecoder.decode("");
                }
                break;
            default:
                break;
        }

        // A name that matches no case, or whose hash matches but whose text does not, leaves key
        // empty, so unknown names are not counted.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + key);

        // The increment runs on JCoreHelper's executor, so record returns before the count is
        // stored.
        JCoreHelper.normalExecutor(this.context, null, new CountTask(key));
    }

    /**
     * Uses the context set by an earlier init or record; this method does not call init itself.
     */
    public void reportIfDue() {
        long last = Sp.get(context, Key.LastReportApiStatisticTime());
        long now = System.currentTimeMillis();
        // The absolute difference treats a clock set back like time passing. A stored time one
        // hour ahead of now gives a diff of one hour, so the report is skipped.
        long diff = Math.abs(now - last);

        // 0 means no report time was stored yet, so the report runs at once. Otherwise it runs
        // only after 86,400,000 ms: 23 hours after the last report it is skipped, and after 25
        // hours it runs.
        if (last != 0 && diff < 1000l * 60 * 60 * 24) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + last + StringDecoder.decode("") + now + StringDecoder.decode("") + diff);

            return;
        }

        // The empty key selects the report branch of CountTask.doWork.
        JCoreHelper.normalExecutor(context, null, new CountTask(""));
    }

    public class CountTask extends ExceptionReportingTask {

        private String key;

        public CountTask(String key) {
            this.key = key;
        }

        @Override
        public void doWork() {
            // A non-empty key counts one call; an empty key reports.
            if (!TextUtils.isEmpty(key)) {
                ApiStatistics.getStore(ApiStatistics.this).increment(key);
            } else {
                Map<String, Integer> stat = ApiStatistics.getStore(ApiStatistics.this).getCounts();
                // With no counters nothing is sent and no time is stored, so the next reportIfDue
                // tries again.
                if (stat != null && stat.size() > 0) {
                    // The time is stored before sending, so a failed report is not retried for
                    // another day. Its counters are kept and go out with the next report.
                    Sp.set(ApiStatistics.getContext(ApiStatistics.this), Key.LastReportApiStatisticTime().set(System.currentTimeMillis()));
                    if (ReportHelper.reportApiStatistics(ApiStatistics.getContext(ApiStatistics.this), stat)) {
                        ApiStatistics.getStore(ApiStatistics.this).clear();
                    }
                }
            }
        }

    }
}
