/*
 * ChannelRequester bound to channel type 0, exposing a channel name constant.
 */
package net.rentarex.init;

import android.content.Context;

import app.remote.service.stream.ChannelRequester;
import app.util.text.StringDecoder;

/**
 * Request channel of type 0
 */
public class DefaultChannel extends ChannelRequester {

    /**
     * Decoded once, when the class is loaded.
     */
    public final static String CHANNEL_NAME = StringDecoder.decode("");

    public DefaultChannel(Context context) {
        super(context, 0);
    }

}
