/*
 * Maps two speed grades to and from int codes.
 */
package network.channel.monitor.speed;

/**
 * Older name of the network speed grades, by code.
 */
public enum NetworkSpeedLevel {
    SLOW(1), FAST(5);

    private final int code;

    NetworkSpeedLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NetworkSpeedLevel fromCode(int code) {
        // Any code other than SLOW's 1 maps to FAST, including unknown values such as 0 or 3.
        return code == SLOW.code ? SLOW : FAST;
    }
}
