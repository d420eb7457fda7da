/*
 * ChannelRequester bound to channel type 1 and built from an Android Context.
 */
package net.rentarex.channel;

import android.content.Context;

import app.remote.service.stream.ChannelRequester;

public class SecondaryChannel extends ChannelRequester {

    public SecondaryChannel(Context context) {
        super(context, 1);
    }

}
