/*
 * Shows the main layout, registers an install-data listener with DeepLinkInit, then hands control
 * to AppBootstrap. The listener parses incoming JSON into a new object with one string field and
 * one nested object field, and passes it to AppBootstrap.applyExtraInfo.
 */
package com.garratia.control;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.core.AppBootstrap;
import meldania.app.DeepLinkInit;
import shell.link.core.callback.InstallReporter;
import shell.text.codec.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private InstallReporter createCallback() {
        return new InstallReporter() {
            @Override
            public void onData(@Nullable String data) {
                // A null or empty payload returns here without calling applyExtraInfo.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                JSONObject finalExtraJson = new JSONObject();
                try {
                    JSONObject extraJson = new JSONObject(data);
                    finalExtraJson.put(StringDecoder.decode(""), extraJson.getString(StringDecoder.decode("")));
                    finalExtraJson.put(StringDecoder.decode(""), extraJson.getJSONObject(StringDecoder.decode("")));
                } catch (Exception e) {
                    // Any failure, such as invalid JSON or a missing key, lands here, and an empty
                    // string and an empty object are put as fallback values.
                    try {
                        finalExtraJson.put(StringDecoder.decode(""), "");
                        finalExtraJson.put(StringDecoder.decode(""), new JSONObject());
                    } catch (JSONException ignored) {
                    }
                } finally {
                    // Because this is in finally, applyExtraInfo runs once for every non-empty
                    // payload, whether parsing succeeded or not.
                    AppBootstrap.applyExtraInfo(finalExtraJson);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DeepLinkInit.INSTANCE.setAppInstallListener(createCallback());

        initSdk();
    }


    private void initSdk() {
        AppBootstrap.startLoadingOrLaunch(this);
    }
}
