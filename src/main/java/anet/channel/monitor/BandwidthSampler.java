/*
 * Singleton that turns finished requests into speed samples only while started. It keeps a moving
 * average as the score and tells QualityChangeNotifier when the score crosses the slow threshold.
 * The score is -1 until the first sample, and speed starts as Fast.
 */
package anet.channel.monitor;

/**
 * Bandwidth sampler: each finished request gives a speed sample (bytes per millisecond, i.e. KB/s);
 * the score is their moving average, and crossing the slow threshold tells the listeners.
 */
public class BandwidthSampler {
    /** Below this many KB/s the network counts as slow. */
    public static final double SLOW_THRESHOLD = 30;
    /** Answers smaller than this say little about the bandwidth and are not sampled. */
    public static final long MIN_SAMPLE_SIZE = 10 * 1024;
    private static final BandwidthSampler instance = new BandwidthSampler();

    private volatile boolean started;
    private double score = -1;
    private int samples;
    private NetworkSpeed speed = NetworkSpeed.Fast;

    public static BandwidthSampler getInstance() {
        return instance;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public synchronized int getSpeedCode() {
        return speed.getCode();
    }

    public synchronized double getScore() {
        return score;
    }

    public void addSample(long sendStart, long rspEnd, long size) {
        // Skips the sample when stopped, when the times are missing or not increasing, or when the
        // answer is below MIN_SAMPLE_SIZE. Requiring rspEnd above sendStart also rules out
        // dividing by zero.
        if (!started || sendStart <= 0 || rspEnd <= sendStart || size < MIN_SAMPLE_SIZE) {
            return;
        }
        NetworkSpeed changed = null;
        synchronized (this) {
            double sample = size / (double) (rspEnd - sendStart);
            samples++;
            // The first sample sets the score. Each later one weighs 1/n up to the fifth sample
            // and 1/5 after that: 100 then 20 gives 60, and a third sample of 10 gives about 43.3.
            score = score < 0 ? sample : score + (sample - score) / Math.min(samples, 5);
            NetworkSpeed now = score < SLOW_THRESHOLD ? NetworkSpeed.Slow : NetworkSpeed.Fast;
            if (now != speed) {
                speed = now;
                changed = now;
            }
        }
        // Listeners are called after the lock is released, so their code never runs while the
        // sampler is locked.
        if (changed != null) {
            QualityChangeNotifier.getInstance().notifyListeners(changed);
        }
    }
}
