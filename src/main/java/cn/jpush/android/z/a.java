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

public class a {

    private a() {
    }

    private Context a_4;

    public static final a a() {
        return b.a();
    }

    public static class b {
        private static final a a = new a();

        public static a a() {
            return a;
        }
    }

    private ApiStatisticsStore b_3;

    public static ApiStatisticsStore a(a instance) {
        return instance.b_3;
    }

    public static Context b(a instance) {
        return instance.a_4;
    }

    public void a(Context context) {
        if (this.a_4 == null || b_3 == null) {
            this.a_4 = context.getApplicationContext();
            this.b_3 = new ApiStatisticsStore(this.a_4);
        }
    }

    public void a(final Context context, final String stat) {
        a(context);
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

        if (TextUtils.isEmpty(key)) {
            return;
        }

        Logger.d(StringDecoder.decode(""), StringDecoder.decode("") + key);

        JCoreHelper.normalExecutor(this.a_4, null, new a_2(key));
    }

    public void b() {
        long last = Sp.get(a_4, Key.LastReportApiStatisticTime());
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - last);

        if (last != 0 && diff < 1000l * 60 * 60 * 24) {
            Logger.dd(StringDecoder.decode(""), StringDecoder.decode("") + last + StringDecoder.decode("") + now + StringDecoder.decode("") + diff);

            return;
        }

        JCoreHelper.normalExecutor(a_4, null, new a_2(""));
    }

    public class a_2 extends ExceptionReportingTask {

        private String b;

        public a_2(String key) {
            b = key;
        }

        @Override
        public void doWork() {
            if (!TextUtils.isEmpty(b)) {
                a.a(a.this).increment(b);
            } else {
                Map<String, Integer> stat = a.a(a.this).getCounts();
                if (stat != null && stat.size() > 0) {
                    Sp.set(a.b(a.this), Key.LastReportApiStatisticTime().set(System.currentTimeMillis()));
                    if (ReportHelper.reportApiStatistics(a.b(a.this), stat)) {
                        a.a(a.this).clear();
                    }
                }
            }
        }

    }
}
