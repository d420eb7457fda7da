/*
 * A mutable holder of one event's fields, all public.
 */
package cn.jiguang.config;

/** One event of the discovery config. */
public class EventRecord {
    public String name;
    public String value;
    public String extra;
    public int count;
    public int type;
    public boolean enabled;
}
