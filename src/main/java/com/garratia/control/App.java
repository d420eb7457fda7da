/*
 * Loads a native library when the class loads, then on creation sets up deep-link handling and
 * starts AppBootstrap with a channel name and a map returned by native m1.
 */
package com.garratia.control;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.prinenia.hall.util.ZListener;

import app.core.AppBootstrap;
import shell.channel.meta.util.ChannelReader;
import meldania.app.DeepLinkInit;
import shell.text.codec.StringDecoder;

import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    static {
        // This runs once at class load, before onCreate, so the native methods m0 and m1 are bound
        // by the time onCreate calls m1.
        System.loadLibrary(StringDecoder.decode(""));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeepLinkInit.INSTANCE.init(this);

        String channel = getChannel();
        AppBootstrap.init(this, channel, StringDecoder.decode(""));
        AppBootstrap.configure(StringDecoder.decode(""), m1(new HashMap<>()), this);
    }

    private String getChannel() {
        String channel = StringDecoder.decode("");
        String inputChannel = ChannelReader.read(this);
        // The decoded default channel is kept unless ChannelReader returns a value; a null or
        // empty read falls back to that default.
        if (!TextUtils.isEmpty(inputChannel)) {
            channel = inputChannel;
        }
        return channel;
    }

    // implemented in the native library loaded above
    public native void m0(Context context, String key, ZListener listener);

    public native Map<String, String> m1(Object map);


}
