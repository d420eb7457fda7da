/*
 * Decides whether an event id may be reported and supplies its timing limits, using per-id
 * ConfigItem entries and daily time ranges held in a singleton. Configs arrive through addConfig,
 * init loads the cached remote config once, and reset clears both configs and ranges. isAllowed
 * combines an id's enabled flag with the current time of day. canReportEvent, isEventEnabled and
 * isEventBlocked add the ReportSwitch check, and two of them also consult PreferenceStore. The
 * getters turn stored seconds or minutes into milliseconds and fall back to fixed defaults when an
 * id has no config.
 */
package cn.jiguang.rules;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.ArrayMap;

import cn.jiguang.config4.ConfigItem;
import cn.jiguang.config4.RemoteConfig;
import cn.jiguang.control.ReportSwitch;
import cn.jiguang.log.Logger2;
import cn.jiguang.report6.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import stringcrypt.runtime.decoder.StringDecoder;

@TargetApi(19)
public class EventRuleManager {
    /**
     * Keyed by event id. The first config added for an id is kept, and isAllowed can add entries
     * for grouped ids.
     */
    private Map<Integer, ConfigItem> eventConfigs;
    private boolean initialized = false;
    /**
     * Each entry holds a start and an end time-of-day string at indexes 0 and 1, which isAllowed
     * parses with the decoded date pattern.
     */
    public ArrayList<String[]> timeRanges;
    /**
     * Maps event names to ids for disableEvent and the name-based getters; the static block fills
     * it.
     */
    public static Map<String, Integer> eventIdMap = new ArrayMap();
    /**
     * Holds ids recorded by disableEvent; in this class only getDelayMillis reads it, returning 0
     * for them.
     */
    private static Map<Integer, Boolean> disabledEvents = new ArrayMap();
    /**
     * isAllowed accepts these ids whenever any config is loaded, without checking an enabled flag
     * or time ranges; it holds 1800.
     */
    private static ArrayList<Integer> alwaysAllowedIds = new ArrayList<>();
    /**
     * Maps an id to related ids, so isAllowed accepts 1022 as soon as one of 1023, 1024 or 1025
     * passes.
     */
    private static Map<Integer, Integer[]> groupedEventIds = new ArrayMap();
    private static EventRuleManager instance = null;

    static {
        eventIdMap.put(StringDecoder.decode(""), 1000);
        eventIdMap.put(StringDecoder.decode(""), 1500);
        eventIdMap.put(StringDecoder.decode(""), 1600);
        eventIdMap.put(StringDecoder.decode(""), 1100);
        eventIdMap.put(StringDecoder.decode(""), 1101);
        eventIdMap.put(StringDecoder.decode(""), 1300);
        eventIdMap.put(StringDecoder.decode(""), 1102);
        eventIdMap.put(StringDecoder.decode(""), 1103);
        eventIdMap.put(StringDecoder.decode(""), 1200);
        eventIdMap.put(StringDecoder.decode(""), 1500);
        eventIdMap.put(StringDecoder.decode(""), 1900);
        eventIdMap.put(StringDecoder.decode(""), 2300);
        eventIdMap.put(StringDecoder.decode(""), 1104);
        eventIdMap.put(StringDecoder.decode(""), 2600);
        eventIdMap.put(StringDecoder.decode(""), 1106);
        alwaysAllowedIds.add(1800);
        groupedEventIds.put(1022, new Integer[]{1023, 1024, 1025});
    }

    // Moves the time of day of the given date onto today, truncated to whole seconds.
    private long toTodayTimeMillis(Date date) {
        if (date == null) {
            return 0L;
        }
        Date today = new Date();
        today.setHours(date.getHours());
        today.setMinutes(date.getMinutes());
        today.setSeconds(date.getSeconds());
        // Dividing by 1000 and multiplying back drops the milliseconds, e.g. 1,234,567 ms becomes
        // 1,234,000.
        return (today.getTime() / 1000) * 1000;
    }

    private EventRuleManager() {
    }

    /**
     * The first call creates the instance and gives it empty time ranges and configs.
     */
    public static EventRuleManager getInstance() {
        if (instance == null) {
            synchronized (EventRuleManager.class) {
                if (instance == null) {
                    instance = new EventRuleManager();
                }
                instance.timeRanges = new ArrayList<>();
                instance.eventConfigs = new ArrayMap();
            }
        }
        return instance;
    }

    /**
     * Loads the cached remote config at most once per instance. The flag is checked both before
     * and inside the class lock, so concurrent callers do not load it twice.
     */
    public void init(Context context) {
        if (this.initialized) {
            return;
        }
        synchronized (EventRuleManager.class) {
            if (this.initialized) {
                return;
            }
            RemoteConfig.getInstance().loadCachedConfig(context);
            this.initialized = true;
        }
    }

    /**
     * Null items are ignored, and a second config for an existing id does not replace the first.
     * Example: id 1234 is stored, and if 1200 has no config, a copy of its delay, cache, period,
     * expire, count and window values is stored as 1200 with enabled set to true. Id 1150 makes no
     * group entry because its group is 1100, and ids of 2000 or more never do.
     */
    public void addConfig(ConfigItem configItem) {
        int groupId;
        try {
            if (this.eventConfigs == null) {
                this.eventConfigs = new ArrayMap();
            }
            if (configItem != null && !this.eventConfigs.containsKey(Integer.valueOf(configItem.getEventId()))) {
                this.eventConfigs.put(Integer.valueOf(configItem.getEventId()), configItem);
            }
            // Ids below 2000 also get an enabled config for their hundred group, copied from this one.
            if (configItem != null && configItem.getEventId() < 2000 && (groupId = (configItem.getEventId() / 100) * 100) != 1100 && !this.eventConfigs.containsKey(Integer.valueOf(groupId))) {
                ConfigItem groupConfig = new ConfigItem();
                groupConfig.setEventId(groupId);
                groupConfig.setEnabled(true);
                groupConfig.setDelaySeconds(configItem.getDelaySeconds());
                groupConfig.setCacheMinutes(configItem.getCacheMinutes());
                groupConfig.setPeriod(configItem.getPeriod());
                groupConfig.setExpireMinutes(configItem.getExpireMinutes());
                groupConfig.setCountLimit(configItem.getCountLimit());
                groupConfig.setWindowMinutes(configItem.getWindowMinutes());
                this.eventConfigs.put(Integer.valueOf(groupId), groupConfig);
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
    }

    /**
     * Looks the name up in eventIdMap and leaves unknown names and already disabled ids alone.
     * Disabling changes getDelayMillis but not isAllowed.
     */
    public synchronized void disableEvent(String name) {
        try {
            if (eventIdMap != null) {
                Integer eventId = eventIdMap.get(name);
                if (disabledEvents != null && eventId != null && !disabledEvents.containsKey(eventId)) {
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode("") + eventId);
                    disabledEvents.put(eventId, true);
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
    }

    // An enabled event is allowed only while the current time lies inside one of the time ranges.
    public boolean isAllowed(int eventId) {
        // Starts false, so an exception before the config lookup leaves the event rejected.
        boolean enabled = false;
        boolean inTimeRange;
        timeCheck:
        {
            try {
                inTimeRange = true;
                // With no configs at all, only ids above 2000 pass, except 2004, 2005, 2007 and
                // 2013; 2000 itself and every lower id are rejected.
                if (this.eventConfigs == null || this.eventConfigs.size() == 0) {
                    Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode(eventId >= 2000 ? "" : ""));
                    return eventId > 2000 && eventId != 2004 && eventId != 2005 && eventId != 2007 && eventId != 2013;
                }
                if (alwaysAllowedIds.contains(Integer.valueOf(eventId))) {
                    return true;
                }
                // A grouped id is accepted as soon as one related id passes this same check
                // recursively. The related config object is then relabelled with this id and
                // stored under it if this id has none, so later getters find values for it.
                Integer[] relatedIds = groupedEventIds.get(Integer.valueOf(eventId));
                if (relatedIds != null && relatedIds.length > 0) {
                    for (Integer relatedId : relatedIds) {
                        int intValue = relatedId.intValue();
                        if (isAllowed(intValue)) {
                            ConfigItem relatedConfig = this.eventConfigs.get(Integer.valueOf(intValue));
                            if (relatedConfig != null) {
                                relatedConfig.setEventId(eventId);
                                if (!this.eventConfigs.containsKey(Integer.valueOf(eventId))) {
                                    this.eventConfigs.put(Integer.valueOf(eventId), relatedConfig);
                                }
                            }
                            return true;
                        }
                    }
                }
                // Without a config the event counts as disabled, but the time ranges are still
                // examined.
                ConfigItem configItem = this.eventConfigs.get(Integer.valueOf(eventId));
                if (configItem != null) {
                    enabled = configItem.isEnabled();
                } else {
                    enabled = false;
                }
                long currentTimeMillis = System.currentTimeMillis();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(StringDecoder.decode(""));
                // Both bounds are exclusive and are moved onto today's date, so a range whose end
                // is earlier than its start never matches. With no ranges the loop simply ends and
                // the event is rejected.
                for (int i = 0; i < this.timeRanges.size(); i++) {
                    String[] range = this.timeRanges.get(i);
                    if (toTodayTimeMillis(simpleDateFormat.parse(range[1])) > currentTimeMillis && currentTimeMillis > toTodayTimeMillis(simpleDateFormat.parse(range[0]))) {
                        // Leaving the labelled block here skips the assignment below, so
                        // inTimeRange stays true.
                        break timeCheck;
                    }
                }
            } catch (Throwable e) {
                // A parse failure or any other error is logged and treated as outside every range.
                Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
            }
            inTimeRange = false;
        }
        String tag = StringDecoder.decode("");
        if (enabled) {
            Logger2.verbose(tag, StringDecoder.decode("") + eventId + StringDecoder.decode("") + inTimeRange);
            return inTimeRange;
        }
        Logger2.verbose(tag, StringDecoder.decode("") + eventId + StringDecoder.decode(""));
        return false;
    }

    /**
     * Returns the configured delay in milliseconds, e.g. 5 seconds gives 5000. Disabled ids,
     * missing configs and errors give 0.
     */
    public synchronized int getDelayMillis(int eventId) {
        ConfigItem configItem;
        try {
            if (disabledEvents != null) {
                if (disabledEvents.containsKey(Integer.valueOf(eventId))) {
                    return 0;
                }
            }
            if (this.eventConfigs != null) {
                if (this.eventConfigs.containsKey(Integer.valueOf(eventId)) && (configItem = this.eventConfigs.get(Integer.valueOf(eventId))) != null) {
                    return configItem.getDelaySeconds() * 1000;
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return 0;
    }

    /**
     * Resolves the name through eventIdMap and converts cache minutes to milliseconds, e.g. 30
     * gives 1,800,000. Unknown names, missing configs and errors fall back to 86,400,000, which is
     * one day.
     */
    public long getEventCacheMillis(String name) {
        ConfigItem configItem;
        try {
            if (eventIdMap != null) {
                Integer eventId = eventIdMap.get(name);
                if (this.eventConfigs != null && eventId != null) {
                    if (this.eventConfigs.containsKey(eventId) && (configItem = this.eventConfigs.get(eventId)) != null) {
                        return configItem.getCacheMinutes() * 60 * 1000;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return 86400000L;
    }

    /**
     * Afterwards isAllowed uses its no-config rule until configs are added again.
     */
    public void reset() {
        this.timeRanges = new ArrayList<>();
        this.eventConfigs = new ArrayMap();
    }

    /**
     * Returns 0 when the id has no config or the lookup fails.
     */
    public int getCountLimit(int eventId) {
        ConfigItem configItem;
        try {
            if (this.eventConfigs != null) {
                if (this.eventConfigs.containsKey(Integer.valueOf(eventId)) && (configItem = this.eventConfigs.get(Integer.valueOf(eventId))) != null) {
                    return configItem.getCountLimit();
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return 0;
    }

    /**
     * Uses the same lookup as getEventCacheMillis but reads expire minutes, e.g. 60 gives
     * 3,600,000, with the same one-day default.
     */
    public long getEventExpireMillis(String name) {
        ConfigItem configItem;
        try {
            if (eventIdMap != null) {
                Integer eventId = eventIdMap.get(name);
                if (this.eventConfigs != null && eventId != null) {
                    if (this.eventConfigs.containsKey(eventId) && (configItem = this.eventConfigs.get(eventId)) != null) {
                        return configItem.getExpireMinutes() * 60 * 1000;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        return 86400000L;
    }

    /**
     * Only a positive window is converted, e.g. 10 minutes gives 600,000. A zero or negative value
     * is returned as stored. Ids of 0 or below, missing configs and errors give 0.
     */
    public int getWindowMillis(int eventId) {
        ConfigItem configItem;
        int windowMillis = 0;
        try {
            if (this.eventConfigs != null && eventId > 0) {
                if (this.eventConfigs.containsKey(Integer.valueOf(eventId)) && (configItem = this.eventConfigs.get(Integer.valueOf(eventId))) != null && (windowMillis = configItem.getWindowMinutes()) > 0) {
                    windowMillis = windowMillis * 60 * 1000;
                }
            }
        } catch (Throwable e) {
            Logger2.warn(StringDecoder.decode(""), StringDecoder.decode("") + e);
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode("") + windowMillis);
        return windowMillis;
    }

    /**
     * True only when ReportSwitch is on, isAllowed passes and PreferenceStore.isCodeAllowed
     * returns false for the id.
     */
    public boolean canReportEvent(int eventId) {
        boolean result;
        if (!ReportSwitch.isEnabled()) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + ReportSwitch.isEnabled());
            return false;
        }
        if (getInstance().isAllowed(eventId) && !PreferenceStore.isCodeAllowed(eventId)) {
            result = true;
        } else {
            result = false;
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode("") + result);
        return result;
    }

    /**
     * Works like canReportEvent but without the PreferenceStore check.
     */
    public boolean isEventEnabled(int eventId) {
        if (!ReportSwitch.isEnabled()) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + ReportSwitch.isEnabled());
            return false;
        }
        boolean isAllowed = getInstance().isAllowed(eventId);
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode("") + isAllowed);
        return isAllowed;
    }

    /**
     * The exact negation of canReportEvent: a switched-off ReportSwitch gives true, and otherwise
     * the result is false only when isAllowed passes and PreferenceStore.isCodeAllowed is false.
     */
    public boolean isEventBlocked(int eventId) {
        boolean result;
        if (!ReportSwitch.isEnabled()) {
            Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + ReportSwitch.isEnabled());
            return true;
        }
        if (getInstance().isAllowed(eventId) && !PreferenceStore.isCodeAllowed(eventId)) {
            result = false;
        } else {
            result = true;
        }
        Logger2.verbose(StringDecoder.decode(""), StringDecoder.decode("") + eventId + StringDecoder.decode("") + result);
        return result;
    }
}
