/*
 * Stand-in for the deep-link install-attribution SDK's callback (the SDK is
 * not in the tree and its server can't be had here).
 */
package shell.link.core.callback;

public interface InstallReporter {

    void onData(String data);
}
