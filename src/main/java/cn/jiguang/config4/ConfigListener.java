/*
 * A callback with one method, run when the config fetch ends.
 */
package cn.jiguang.config4;

/** Told when RemoteConfig.fetchAsync has finished. */
public interface ConfigListener {
    void onComplete();
}
