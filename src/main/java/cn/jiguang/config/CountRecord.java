/*
 * Public fields: a tag and a map of integer counts starting out empty.
 */
package cn.jiguang.config;

import java.util.HashMap;
import java.util.Map;

/** Wake counts by type under one tag. */
public class CountRecord {
    public String tag;
    public Map<Integer, Integer> counts = new HashMap<>();
}
