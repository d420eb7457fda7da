/*
 * Base for records that serialize themselves to JSON. Each instance gets a key made of its name,
 * an underscore and a random UUID, so two tasks with the same name practically never share a key.
 */
package cn.jiguang.report;

import org.json.JSONObject;

import java.util.UUID;

/** A request-statistics record kept by the request cache under its own key until it is written. */
public abstract class CacheTask {
    protected final String name;
    private final String taskKey;

    public CacheTask(String name) {
        this.name = name;
        this.taskKey = name + "_" + UUID.randomUUID();
    }

    public String getTaskKey() {
        return taskKey;
    }

    public abstract JSONObject toJson();
}
