/*
 * Stand-in for the deep-link install-attribution SDK. The real SDK asks its
 * server for the data an install came with; that server can't be had here, so
 * the install data comes from a setting: the system property
 * meldania.app.install.data holds the JSON the server would answer, and the
 * listener is handed it when it is set. With no such property there is no
 * install data and the listener is never called.
 */
package meldania.app;

import android.content.Context;

import shell.link.core.callback.InstallReporter;

public final class DeepLinkInit {

    public static final DeepLinkInit INSTANCE = new DeepLinkInit();

    private Context context;

    private DeepLinkInit() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAppInstallListener(InstallReporter listener) {
        String data = System.getProperty("meldania.app.install.data");
        if (data != null) {
            listener.onData(data);
        }
    }
}
