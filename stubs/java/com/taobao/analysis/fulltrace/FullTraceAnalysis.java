/*
 * Stand-in for the analytics library's full-trace analysis. It hands out request ids and
 * keeps the last committed record per id (at most 100); nothing is sent anywhere.
 */
package com.taobao.analysis.fulltrace;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FullTraceAnalysis {
    private static final FullTraceAnalysis instance = new FullTraceAnalysis();
    private final Map<String, RequestInfo> records = new LinkedHashMap<String, RequestInfo>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RequestInfo> eldest) {
            return size() > 100;
        }
    };

    public static FullTraceAnalysis getInstance() {
        return instance;
    }

    public String createRequest(String type) {
        return UUID.randomUUID().toString();
    }

    public synchronized void commitRequest(String id, String type, RequestInfo info) {
        records.put(id, info);
    }
}
