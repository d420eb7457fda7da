/*
 * AbstractRequestHandler built from a Context that sets mode to 0 after the base constructor runs.
 */
package net.rentarex.init;

import android.content.Context;

import app.net.request.callback.AbstractRequestHandler;

public class InitConfig extends AbstractRequestHandler {

    public InitConfig(Context context) {
        super(context);
        mode = 0;
    }
}
