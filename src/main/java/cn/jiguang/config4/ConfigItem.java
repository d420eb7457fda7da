/*
 * A bean of one event's rule values with a getter and setter for each. Unset fields default to
 * false or 0, so a rule that is never filled stays disabled with zero limits.
 */
package cn.jiguang.config4;

/**
 * One event's rule from the remote config (RemoteConfig fills it, rules/EventRuleManager reads it):
 * whether it is on, its delay, cache and expiry times, period, count limit and time window.
 */
public class ConfigItem {

    /**
     * False by default, so a rule counts as off until setEnabled(true) is called.
     */
    private boolean enabled;
    private int eventId;
    private int delaySeconds;
    /**
     * Each numeric field is copied as given, with no range check, so negative values pass through
     * unchanged.
     */
    private int cacheMinutes;
    private int period;
    private int expireMinutes;
    /**
     * A count limit of 0 is simply the default; this class gives 0 no special meaning.
     */
    private int countLimit;
    /**
     * The setters do not validate, so values such as a window shorter than the period are accepted
     * as they are.
     */
    private int windowMinutes;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    public int getCacheMinutes() {
        return cacheMinutes;
    }

    public void setCacheMinutes(int cacheMinutes) {
        this.cacheMinutes = cacheMinutes;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getExpireMinutes() {
        return expireMinutes;
    }

    public void setExpireMinutes(int expireMinutes) {
        this.expireMinutes = expireMinutes;
    }

    public int getCountLimit() {
        return countLimit;
    }

    public void setCountLimit(int countLimit) {
        this.countLimit = countLimit;
    }

    public int getWindowMinutes() {
        return windowMinutes;
    }

    public void setWindowMinutes(int windowMinutes) {
        this.windowMinutes = windowMinutes;
    }
}
