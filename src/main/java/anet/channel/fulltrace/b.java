package anet.channel.fulltrace;

/**
 * Launch scene: a start type, b launched from a URL, c app launch time, d last launch time,
 * e device level, f speed bucket, g A/B test bucket.
 */
public class b {
    public int a;
    public boolean b;
    public long c;
    public long d;
    public int e;
    public String f;
    public String g;

    @Override
    public String toString() {
        return "SceneInfo{startType=" + a + ", isUrlLaunch=" + b + ", appLaunchTime=" + c + ", lastLaunchTime=" + d
                + ", deviceLevel=" + e + ", speedBucket=" + f + ", abTestBucket=" + g + "}";
    }
}
