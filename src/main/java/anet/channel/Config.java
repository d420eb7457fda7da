/*
 * Builder-made settings per app key and environment, registered in a static map under appkey + "$"
 * + env so that getConfig can look them up.
 */
package anet.channel;

import anet.channel.entity.ENV;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An app key's settings in one environment.
 */
public class Config {
    /**
     * Must stay declared before DEFAULT_CONFIG. Static fields initialize in order, and the build()
     * call of DEFAULT_CONFIG writes into this map.
     */
    private static final Map<String, Config> configs = new ConcurrentHashMap<>();
    public static final Config DEFAULT_CONFIG = new Builder().setAppkey("").setEnv(ENV.ONLINE).build();

    private final String appkey;
    private final ENV env;
    private final String authCode;

    private Config(Builder b) {
        this.appkey = b.appkey;
        this.env = b.env;
        this.authCode = b.authCode;
    }

    public static Config getConfig(String appkey, ENV env) {
        // Returns null when no Config was built for that pair. DEFAULT_CONFIG is stored under
        // "$ONLINE".
        return configs.get(appkey + "$" + env);
    }

    public static class Builder {
        private String appkey;
        private ENV env = ENV.ONLINE;
        private String authCode;

        public Builder setAppkey(String appkey) { this.appkey = appkey; return this; }
        public Builder setEnv(ENV env) { this.env = env; return this; }
        public Builder setAuthCode(String authCode) { this.authCode = authCode; return this; }

        public Config build() {
            Config c = new Config(this);
            // A later build with the same app key and environment replaces the registered Config.
            // The earlier object stays usable, but getConfig no longer finds it.
            configs.put(appkey + "$" + env, c);
            return c;
        }
    }
}
