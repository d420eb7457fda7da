/*
 * Stand-in for the deep-link install-attribution SDK. The real SDK asks its
 * server for the data an install came with; that server can't be had here, so
 * this stand-in has no install data: it keeps the context and the listener and
 * never calls the listener.
 */
package meldania.app;

import android.content.Context;

import shell.link.core.callback.InstallReporter;

public final class DeepLinkInit {

    public static final DeepLinkInit INSTANCE = new DeepLinkInit();

    private Context context;
    private InstallReporter listener;

    private DeepLinkInit() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAppInstallListener(InstallReporter listener) {
        this.listener = listener;
    }
}
