/*
 * Pools sessions per Config. getInstance maps each Config object to one SessionCenter, and each
 * center maps a scheme, host and optional port key to one session created on first use.
 * switchEnvironment clears every pool, so later lookups create fresh sessions.
 */
package anet.channel;

import android.content.Context;

import anet.channel.entity.ENV;
import anet.channel.entity.ConnInfo;
import anet.channel.entity.SessionType;
import anet.channel.session.HttpSession;
import anet.channel.util.HttpUrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one session per scheme, host and port for each app config.
 */
public class SessionCenter {
    /**
     * Config does not override equals, so lookups match by identity. Two Configs with the same key
     * and environment get separate centers.
     */
    private static final Map<Config, SessionCenter> instances = new ConcurrentHashMap<>();
    private static volatile Context context;

    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static SessionCenter getInstance() {
        return getInstance(Config.DEFAULT_CONFIG);
    }

    public static synchronized SessionCenter getInstance(Config config) {
        SessionCenter center = instances.get(config);
        if (center == null) {
            center = new SessionCenter();
            instances.put(config, center);
        }
        return center;
    }

    /** Drops every open session, so that new ones are made for the new environment. */
    public static synchronized void switchEnvironment(ENV env) {
        for (SessionCenter center : instances.values()) {
            center.sessions.clear();
        }
    }

    public Session get(HttpUrl url, SessionType type, long timeout) {
        try {
            return getThrowsException(url, type, timeout);
        } catch (Exception e) {
            return null;
        }
    }

    public Session getThrowsException(HttpUrl url, SessionType type, long timeout) throws NoAvailStrategyException {
        if (url == null || url.host() == null) {
            throw new NoAvailStrategyException("no url");
        }
        // The port suffix is added only when the URL names a port (getPort not -1). The same host
        // with and without an explicit port therefore gets two sessions.
        String key = url.scheme() + "://" + url.host() + (url.getPort() != -1 ? ":" + url.getPort() : "");
        Session session = sessions.get(key);
        if (session == null) {
            // Falls back to GlobalAppRuntimeInfo's context when init was never called.
            session = new HttpSession(context != null ? context : GlobalAppRuntimeInfo.getContext(), new ConnInfo(key, null, type));
            // Two threads may both build a session for a new key. putIfAbsent keeps the first; the
            // other thread drops its own and uses the stored one, so each key holds one session.
            Session old = sessions.putIfAbsent(key, session);
            if (old != null) session = old;
        }
        return session;
    }

    public void asyncGet(HttpUrl url, SessionType type, long timeout, SessionGetCallback callback) {
        // Runs on the caller's thread, so the callback fires before asyncGet returns. Any failure,
        // including a missing URL, arrives as onSessionGetFail.
        Session session = get(url, type, timeout);
        if (session != null) {
            callback.onSessionGetSuccess(session);
        } else {
            callback.onSessionGetFail();
        }
    }
}
