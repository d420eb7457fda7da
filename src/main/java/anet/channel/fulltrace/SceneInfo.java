/*
 * Plain data class of public fields. Unlike LaunchScene it has no toString and holds its buckets
 * as bucketInfo and abTestBucketId.
 */
package anet.channel.fulltrace;

/**
 * The launch scene as an analysis library reports it.
 */
public class SceneInfo {
    public boolean isUrlLaunch;
    public long appLaunchTime;
    public long lastLaunchTime;
    public int deviceLevel;
    public int startType;
    public String bucketInfo;
    public String abTestBucketId;
}
