/*
 * Static switches of the network layer, plus a list of hosts to open sessions for in advance.
 */
package anet.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Switches of the network SDK.
 */
public class AwcnConfig {
    private static volatile boolean tbNextLaunch = false;
    private static final List<String> presetSessions = new CopyOnWriteArrayList<>();

    public static boolean isTbNextLaunch() {
        return tbNextLaunch;
    }

    /** Hosts (comma separated) for which sessions are opened ahead of requests. */
    public static void registerPresetSessions(String hosts) {
        if (hosts == null) return;
        // Each piece is trimmed and blank pieces are skipped, so " a, ,b" adds "a" and "b". A host
        // given again is appended again.
        for (String h : hosts.split(",")) {
            if (!h.trim().isEmpty()) presetSessions.add(h.trim());
        }
    }
}
