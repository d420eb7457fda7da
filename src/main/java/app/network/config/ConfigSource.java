package app.network.config;

public interface ConfigSource {
    /**
     * get config
     */
    String getConfig(String... keys);

    /**
     * register to receive update
     */
    void register();

    /**
     * unRegister to receive update
     */
    void unRegister();

    /**
     * callback on config update
     */
    void onConfigUpdate(String data);
}
