/*
 * Mutable data holder for the launch scene that FullTraceManager hands out. Its toString labels
 * the text "SceneInfo", the name of the separate class that IFullTraceAnalysis reports.
 */
package anet.channel.fulltrace;

/**
 * Launch scene: how and when the app was started, the device level and the test buckets.
 */
public class LaunchScene {
    public int startType;
    public boolean isUrlLaunch;
    public long appLaunchTime;
    public long lastLaunchTime;
    public int deviceLevel;
    public String speedBucket;
    public String abTestBucket;

    @Override
    public String toString() {
        return "SceneInfo{startType=" + startType + ", isUrlLaunch=" + isUrlLaunch + ", appLaunchTime=" + appLaunchTime
                + ", lastLaunchTime=" + lastLaunchTime + ", deviceLevel=" + deviceLevel
                + ", speedBucket=" + speedBucket + ", abTestBucket=" + abTestBucket + "}";
    }
}
