/*
 * AbstractRequestHandler built from a Context, leaving mode as the base class sets it.
 */
package net.rentarex.channel;

import android.content.Context;

import app.net.request.callback.AbstractRequestHandler;

public class SecondaryConfig extends AbstractRequestHandler {

    public SecondaryConfig(Context context) {
        super(context);
    }
}
